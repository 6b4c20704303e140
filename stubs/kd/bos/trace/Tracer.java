// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}

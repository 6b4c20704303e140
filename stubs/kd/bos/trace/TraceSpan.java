// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.trace;

/** A trace span; the stand-in records nothing. */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}

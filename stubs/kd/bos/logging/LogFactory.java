// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}

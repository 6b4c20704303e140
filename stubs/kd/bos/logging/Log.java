// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.logging;

/** Writes to stderr. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void warn(String message) {
        write("WARN", message);
    }

    public void error(String message) {
        write("ERROR", message);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message + " " + t);
    }

    private void write(String level, String message) {
        if (!Boolean.getBoolean("standin.quiet")) {
            System.err.println(level + " " + name + " - " + message);
        }
    }
}

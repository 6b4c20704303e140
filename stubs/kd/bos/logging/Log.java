// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.logging;

/** Writes to stderr, unless the system property standin.quiet is true. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        if (!Boolean.getBoolean("standin.quiet")) {
            System.err.println("INFO " + name + " - " + message);
        }
    }
}

/*
 * Stand-in for the business platform's log: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + ": " + message + " " + e);
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + ": " + e);
    }

    /**
     * Drops debug messages, whereas the platform's log writes them when debug is enabled.
     */
    public void debug(String message) {
    }
}

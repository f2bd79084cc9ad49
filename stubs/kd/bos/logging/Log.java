/*
 * Stand-in for the host platform's logger: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Throwable cause) {
        System.err.println("ERROR " + name + ": " + message + " - " + cause);
    }
}

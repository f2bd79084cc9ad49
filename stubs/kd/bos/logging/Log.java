/*
 * Stand-in for the host platform's logger: writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Only the cause's text is printed, with no stack trace, where a platform logger records the
     * trace.
     */
    public void error(String message, Throwable cause) {
        System.err.println("ERROR " + name + ": " + message + " - " + cause);
    }

    /** A message whose "{}" marks take the arguments in turn. */
    public void error(String format, Object... args) {
        System.err.println("ERROR " + name + ": " + format(format, args));
    }

    public void warn(String format, Object... args) {
        System.err.println("WARN " + name + ": " + format(format, args));
    }

    public void warn(Throwable cause) {
        System.err.println("WARN " + name + ": " + cause);
    }

    public void info(String format, Object... args) {
        System.err.println("INFO " + name + ": " + format(format, args));
    }

    private static String format(String format, Object... args) {
        StringBuilder text = new StringBuilder(format);
        for (Object arg : args) {
            int mark = text.indexOf("{}");
            if (mark >= 0) {
                text.replace(mark, mark + 2, String.valueOf(arg));
            }
        }
        return text.toString();
    }
}

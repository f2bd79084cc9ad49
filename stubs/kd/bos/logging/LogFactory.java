/*
 * Stand-in for the host platform's log factory.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log(owner.getName());
    }
}

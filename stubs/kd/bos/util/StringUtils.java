/*
 * Stand-in for the host platform's string helpers, handed on to commons-lang3.
 */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** The text of the value, or the default when the value is null. */
    public static String getStringValue(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}

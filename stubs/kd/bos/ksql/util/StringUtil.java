/*
 * Stand-in for the host platform's text helpers: null-safe equality.
 */
package kd.bos.ksql.util;

import java.util.Objects;

public class StringUtil {

    public static boolean equals(String text, String other) {
        return Objects.equals(text, other);
    }
}

/*
 * Small number checks: a null-safe zero test, generic comparisons and a numeric-text test.
 */
package kd.tmc.cff.common.utils;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 数值判断
 */
public class NumberUtils {

    /** 空值按 0 处理 */
    public static boolean equalsZero(Long value) {
        // Both null and 0L give true.
        return value == null || value == 0L;
    }

    /**
     * value must not be null, since compareTo is called on it directly.
     */
    public static <T extends Comparable<T>> boolean greaterThan(T value, T other) {
        return value.compareTo(other) > 0;
    }

    public static <T extends Comparable<T>> boolean greaterEqualsThan(T value, T other) {
        return value.compareTo(other) >= 0;
    }

    public static boolean isNumber(String text) {
        return EmptyUtil.isNumeric(text);
    }
}

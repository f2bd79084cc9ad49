/*
 * Two null-tolerant conversions: a blank string falls back to a default, and any object becomes a
 * BigDecimal with 0 as the fallback.
 */
package kd.tmc.cff.business.utils;

import java.math.BigDecimal;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 取值的小工具
 */
public class CommonUtils {

    /** 空串或 null 时取默认值 */
    public static String getStringValueOrDefault(String value, String defaultValue) {
        return EmptyUtil.isBlank(value) ? defaultValue : value;
    }

    /** 数值；null 或不是数的值为 0 */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Other types go through trimmed toString: " 12.50 " gives 12.50, Integer 3 gives 3,
            // "abc" gives 0.
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}

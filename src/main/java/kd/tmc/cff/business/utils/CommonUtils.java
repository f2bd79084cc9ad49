package kd.tmc.cff.business.utils;

import java.math.BigDecimal;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 通用取值
 */
public class CommonUtils {

    /** 数值，为空或不是数值时为 0 */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value != null && EmptyUtil.isNumeric(value.toString()) ? new BigDecimal(value.toString().trim()) : BigDecimal.ZERO;
    }
}

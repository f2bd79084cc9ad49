/*
 * Converts an amount between two amount units through each unit's BigDecimal factor.
 */
package kd.tmc.cff.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 金额单位换算
 */
public class AmountUtil {

    /** 金额从一个单位换算到另一个单位，金额为空时为 null */
    public static BigDecimal convert(AmountUnitEnum from, AmountUnitEnum to, BigDecimal amount) {
        // A missing argument or equal units return the amount unchanged, with its own scale.
        if (amount == null || from == null || to == null || from == to) {
            return amount;
        }
        // Multiplies by the source factor and divides by the target factor to 10 places, half up;
        // e.g. 1.5 from a factor-10000 unit into a factor-1 unit gives 15000.0000000000.
        return amount.multiply(from.getUnit()).divide(to.getUnit(), 10, RoundingMode.HALF_UP);
    }
}

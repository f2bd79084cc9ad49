/*
 * Report amount units, each keeping how many yuan one unit equals as a string that getUnit parses,
 * e.g. TEN_THOUSAND gives 10000.
 */
package kd.tmc.cff.common.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表的金额单位（amountunit）：值为一个单位合多少元
 */
public enum AmountUnitEnum {
    ONE("1", "元"),
    THOUSAND("1000", "千元"),
    TEN_THOUSAND("10000", "万元"),
    MILLION("1000000", "百万元"),
    HUNDRED_MILLION("100000000", "亿元");

    private final String value;
    private final String name;

    AmountUnitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key uses the ordinal, so reordering the constants changes which text each
        // one loads.
        return ResManager.loadKDString(name, "AmountUnitEnum_" + ordinal(), "tmc-cff-common");
    }

    /** 一个单位合多少元 */
    public BigDecimal getUnit() {
        return new BigDecimal(value);
    }

    /** 值对应的金额单位，未知的值为 null */
    public static AmountUnitEnum get(String value) {
        // Linear search by value; a null or unknown value matches nothing and yields null.
        for (AmountUnitEnum unit : values()) {
            if (unit.value.equals(value)) {
                return unit;
            }
        }
        return null;
    }
}

/*
 * Tells where an opening-value rule takes its value from, keyed by the stored code "1" or "2".
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

/**
 * 期初取值规则的数据来源（cff_openingvaluerule.datasource）
 */
public enum OpeningRuleDataSourceEnum {
    /** 存量余额（cff_stockbalance），按计算项取数 */
    STOCK_BALANCE("1"),
    /** 自定义值，由自定义插件取数 */
    CUSTOM_VAL("2");

    private final String code;

    OpeningRuleDataSourceEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the first constant with an equal code, or null for an unknown or null code.
     */
    public static OpeningRuleDataSourceEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(value -> value.code.equals(code)).findFirst().orElse(null);
    }
}

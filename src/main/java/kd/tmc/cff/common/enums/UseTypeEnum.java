/*
 * Names the uses of analysis-scheme chart components, where each code equals its constant name.
 * Helpers look up a code or test for two specific uses.
 */
package kd.tmc.cff.common.enums;

/**
 * 图表组件用途（cff_analyse_scheme.chart_usetype、cff_chart_components.usetype）
 */
public enum UseTypeEnum {
    REVENUE_ANALYSE("REVENUE_ANALYSE"),
    POSITION_ANALYSE("POSITION_ANALYSE"),
    TOTAL_INFLOW("TOTAL_INFLOW"),
    TOTAL_OUTFLOW("TOTAL_OUTFLOW"),
    TOTAL_FUNDS("TOTAL_FUNDS"),
    TOTAL_FUNDS_GAPS("TOTAL_FUNDS_GAPS"),
    LIQUIDITY_GAP_ANALYSE("LIQUIDITY_GAP_ANALYSE"),
    EXIST_FUNDS_DIS("EXIST_FUNDS_DIS"),
    CUSTOM("CUSTOM");

    private final String value;

    UseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact, and an unknown or null code returns null.
     */
    public static UseTypeEnum getEnum(String value) {
        for (UseTypeEnum useType : values()) {
            if (useType.value.equals(value)) {
                return useType;
            }
        }
        return null;
    }

    /**
     * Both tests compare from the constant's side, so a null input returns false.
     */
    public static boolean isExistFundsDis(String value) {
        return EXIST_FUNDS_DIS.value.equals(value);
    }

    public static boolean isCustom(String value) {
        return CUSTOM.value.equals(value);
    }
}

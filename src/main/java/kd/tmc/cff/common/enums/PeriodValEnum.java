/*
 * Chooses whether a business indicator uses the period's total amount or its opening value, by
 * stored code.
 */
package kd.tmc.cff.common.enums;

/**
 * 业务指标的期间值类型（cff_chart_components.periodvaltype）
 */
public enum PeriodValEnum {
    TOTAL_AMOUNT("total_amount"),
    PERIOD_BEGIN("period_begin");

    private final String value;

    PeriodValEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

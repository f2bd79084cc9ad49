/*
 * Chart types within a combination chart, with a value lookup that returns null for unknown values
 * and checks for the column and line kinds.
 */
package kd.tmc.cff.common.enums;

/**
 * 组合图中的图表（页签标识大写），即组合图系列的图表类型
 */
public enum ChartTypeEnum {
    COL_CHART("COL_CHART"),
    LINE_CHART("LINE_CHART");

    private final String value;

    ChartTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ChartTypeEnum getEnum(String value) {
        for (ChartTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public boolean isColChart() {
        return this == COL_CHART;
    }

    public boolean isLineChart() {
        return this == LINE_CHART;
    }
}

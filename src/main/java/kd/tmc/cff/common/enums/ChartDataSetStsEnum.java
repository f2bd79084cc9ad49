/*
 * Two chart data set states, wait and completed, stored by their lowercase value.
 */
package kd.tmc.cff.common.enums;

/**
 * 图表数据集状态（cff_analyse_scheme.chart_setsts）
 */
public enum ChartDataSetStsEnum {
    WAIT("wait"),
    COMPLETED("completed");

    private final String value;

    ChartDataSetStsEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

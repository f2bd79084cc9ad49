/*
 * Chart component types stored by an uppercase value; getEnum scans the constants and returns null
 * for an unknown or null value.
 */
package kd.tmc.cff.common.enums;

/**
 * 图表组件类型（cff_analyse_scheme.chart_comptype、cff_chart_components.componenttype、系列的图表类型）
 */
public enum ComponentTypeEnum {
    BIZ_CHART("BIZ_CHART"),
    /**
     * The value string is the same as that of ChartTypeEnum.LINE_CHART.
     */
    LINE_CHART("LINE_CHART"),
    COMBINA_CHART("COMBINA_CHART"),
    CIRCLE_CHART("CIRCLE_CHART");

    private final String value;

    ComponentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ComponentTypeEnum getEnum(String value) {
        for (ComponentTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

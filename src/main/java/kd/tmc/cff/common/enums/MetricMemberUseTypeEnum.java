/*
 * Holds the metric-use code stored on members; forecast is the only use defined.
 */
package kd.tmc.cff.common.enums;

/**
 * 指标用途（cff_member.metricuse）
 */
public enum MetricMemberUseTypeEnum {
    FORECAST("forecast");

    private final String value;

    MetricMemberUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Distinguishes base metrics from analysis metrics by the code stored in a member's metric type.
 */
package kd.tmc.cff.common.enums;

/**
 * 指标类型（cff_member.metrictype）
 */
public enum MetricMemberTypeEnum {
    BASE("base"),
    ANALYSE("analyse");

    private final String value;

    MetricMemberTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

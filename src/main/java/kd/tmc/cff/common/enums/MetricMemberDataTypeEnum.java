/*
 * Holds the metric data-type code stored on members; money is the only type defined.
 */
package kd.tmc.cff.common.enums;

/**
 * 指标数据类型（cff_member.metricdatatype）
 */
public enum MetricMemberDataTypeEnum {
    MONEY("money");

    private final String value;

    MetricMemberDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

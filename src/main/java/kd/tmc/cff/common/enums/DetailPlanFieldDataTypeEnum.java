/*
 * Enumerates the data types of forecast detail fields; each constant holds the stored text code
 * that getValue returns.
 */
package kd.tmc.cff.common.enums;

/**
 * 预测流水明细字段数据类型（cff_detailplanfields.datatype）
 */
public enum DetailPlanFieldDataTypeEnum {
    TEXT("text"),
    ENUM("enum");

    private final String value;

    DetailPlanFieldDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

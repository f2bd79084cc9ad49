/*
 * Enumerates the detail dimension types of forecast detail fields; each constant holds the stored
 * code that getValue returns.
 */
package kd.tmc.cff.common.enums;

/**
 * 预测流水明细维度类型（cff_detailplanfields.detaildimtype）
 */
public enum DetailDimTypeEnum {
    PLAN_AMOUNT("planamount");

    private final String value;

    DetailDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Audited bill status code, used by filters such as the config load.
 */
package kd.tmc.cff.common.enums;

/**
 * 单据状态：已审核（审核操作写入的值）
 */
public enum BillStatusEnum {
    AUDITED("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

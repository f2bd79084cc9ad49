package kd.tmc.cff.common.enums;

/**
 * 单据状态：暂存，已提交，已审核（审核操作写入的值）
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDITED("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

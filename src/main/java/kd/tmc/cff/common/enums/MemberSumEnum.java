/*
 * Holds the member sum-type code; plus, stored as "1", is the only one defined.
 */
package kd.tmc.cff.common.enums;

/**
 * 成员汇总方式（cff_member.sumtype）
 */
public enum MemberSumEnum {
    PLUS("1");

    private final String code;

    MemberSumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

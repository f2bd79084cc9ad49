/*
 * Maps the stored member-scope code of a layout dimension to its constant and back again.
 */
package kd.tmc.cff.common.enums;

/**
 * 分区维度的成员范围（cff_analyse_scheme.rowdimlyt_memberscope、coldimlyt_memberscope）
 */
public enum DimensionMemberScopeEnum {
    SELECT_WHEN_VIEWING("SelectWhenViewing");

    private final String value;

    DimensionMemberScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares each constant's code exactly and case-sensitively; an unknown or null code yields
     * null rather than an exception.
     */
    public static DimensionMemberScopeEnum getDimensionMemberScopeEnumByValue(String value) {
        for (DimensionMemberScopeEnum scope : values()) {
            if (scope.value.equals(value)) {
                return scope;
            }
        }
        return null;
    }
}

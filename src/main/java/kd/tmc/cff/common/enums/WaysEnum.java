/*
 * Holds a forecast member's fetch-way codes "1" to "4", with tests for summary and formula items
 * that return false on null.
 */
package kd.tmc.cff.common.enums;

/**
 * 预测项目取数方式（cff_member.ways）
 */
public enum WaysEnum {
    MANUAL_INPUT("1"),
    DETAILED_REPORT("2"),
    SUMMARY_ITEM("3"),
    FORMULA_TERM("4");

    private final String value;

    WaysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSummaryItem(String value) {
        return SUMMARY_ITEM.value.equals(value);
    }

    public static boolean isFormulaTerm(String value) {
        return FORMULA_TERM.value.equals(value);
    }
}

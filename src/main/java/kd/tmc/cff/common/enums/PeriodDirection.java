/*
 * Marks a member as period beginning ("1") or period ending ("2"), with a lookup from the stored
 * code.
 */
package kd.tmc.cff.common.enums;

/**
 * 期初期末标识（cff_member.beginorendmark）
 */
public enum PeriodDirection {
    BEGINNING("1"),
    ENDING("2");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isEnding() {
        return this == ENDING;
    }

    /**
     * An unknown or null code returns null.
     */
    public static PeriodDirection getByNumber(String number) {
        for (PeriodDirection value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}

/*
 * Exposes only the beginning mark and delegates to PeriodDirection, so getNumber returns the same
 * code, "1".
 */
package kd.tmc.cff.common.enums;

/**
 * 期初期末标识（cff_member.beginorendmark），编码与 PeriodDirection 一致
 */
public enum PeriodDirectionEnum {
    BEGINNING(PeriodDirection.BEGINNING);

    private final PeriodDirection direction;

    PeriodDirectionEnum(PeriodDirection direction) {
        this.direction = direction;
    }

    public String getNumber() {
        return direction.getNumber();
    }
}

/*
 * Holds the stored dimension-type codes. Lookup is exact and case-sensitive, so SUBJECT matches
 * only "Subjects" and not "SUBJECTS".
 */
package kd.tmc.cff.common.enums;

/**
 * 维度类型（cff_dimension.basedata、cff_member.dimtype）
 */
public enum DimsionEnums {
    ORG("ORG"),
    CURRENCY("CURRENCY"),
    PERIOD("PERIOD"),
    SUBJECT("Subjects"),
    COMPANY("COMPANY"),
    SETLTMENT("SETLTMENT"),
    CUSTOM("CUSTOM"),
    METRIC("METRIC");

    private final String number;

    DimsionEnums(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The comparison runs on the constant's code, so an unknown or null code returns null.
     */
    public static DimsionEnums getDimsionByNumber(String number) {
        for (DimsionEnums value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}

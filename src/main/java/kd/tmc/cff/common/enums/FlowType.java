/*
 * Holds the flow-direction codes of forecast members, with a lookup and tests that all compare
 * exactly against the stored codes.
 */
package kd.tmc.cff.common.enums;

/**
 * 预测项目的流向（cff_member.flowtype）
 */
public enum FlowType {
    IN("in"),
    OUT("out"),
    BALANCE("balance");

    private final String number;

    FlowType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * An unknown or null code returns null.
     */
    public static FlowType getByNumber(String number) {
        for (FlowType value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Calling equals on the constant's code means a null argument returns false instead of
     * throwing.
     */
    public static boolean isIn(String number) {
        return IN.number.equals(number);
    }

    public static boolean isOut(String number) {
        return OUT.number.equals(number);
    }

    public static boolean isBalance(String number) {
        return BALANCE.number.equals(number);
    }
}

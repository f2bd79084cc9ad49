/*
 * Holds a match rule's fetch-purpose codes, with static tests that check a raw stored code against
 * one purpose.
 */
package kd.tmc.cff.common.enums;

/**
 * 匹配规则取数用途（cff_matchrule.fetchpurpose）
 */
public enum MatchRuleFetchPurposeEnum {
    FORECAST("forecast"),
    PRACTICAL("practical"),
    EXECUTE_CONTROL("executecontrol");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Comparing from the constant's side means a null code returns false rather than throwing.
     */
    public static boolean isForecast(String code) {
        return FORECAST.code.equals(code);
    }

    public static boolean isPractical(String code) {
        return PRACTICAL.code.equals(code);
    }

    public static boolean isExecuteControl(String code) {
        return EXECUTE_CONTROL.code.equals(code);
    }
}

/*
 * Provides the math functions of the formula editor, with a name lookup and the insert text that
 * opens the call.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

/**
 * 公式编辑的数学函数：树上显示函数名，点击后拼入“函数名(”
 */
public enum SeniorOperationSymbolEnum {
    ABS("ABS"),
    MAX("MAX"),
    MIN("MIN"),
    ROUND("ROUND");

    private final String value;

    SeniorOperationSymbolEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * For example, ROUND yields "ROUND(".
     */
    public String getShowCode() {
        return value + "(";
    }

    /**
     * Matching is exact and case-sensitive, so "abs" returns null.
     */
    public static SeniorOperationSymbolEnum getEnum(String value) {
        return Arrays.stream(values()).filter(symbol -> symbol.value.equals(value)).findFirst().orElse(null);
    }

    public static String[] getValueOfAllElement() {
        return Arrays.stream(values()).map(SeniorOperationSymbolEnum::getValue).toArray(String[]::new);
    }
}

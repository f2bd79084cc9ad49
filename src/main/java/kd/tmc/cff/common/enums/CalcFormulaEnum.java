/*
 * Maps the stored calculation codes 1 to 4 to the operator symbols +, -, * and /; the code has no
 * getter and serves only the lookup.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;

/**
 * 期初取值规则计算项的运算（expressentry.calaformula）
 */
public enum CalcFormulaEnum {
    PLUS("1", "+"),
    MINUS("2", "-"),
    MULTIPLY("3", "*"),
    DIVIDE("4", "/");

    private final String code;
    private final String formula;

    CalcFormulaEnum(String code, String formula) {
        this.code = code;
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    public static CalcFormulaEnum getByCode(String code) {
        return Arrays.stream(values()).filter(value -> value.code.equals(code)).findFirst().orElse(null);
    }
}

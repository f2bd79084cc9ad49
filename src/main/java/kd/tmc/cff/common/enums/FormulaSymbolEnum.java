package kd.tmc.cff.common.enums;

/**
 * 公式运算符
 */
public enum FormulaSymbolEnum {
    PLUS("+"),
    MINUS("-");

    private final String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}

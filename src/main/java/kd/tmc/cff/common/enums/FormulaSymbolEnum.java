/*
 * Limits business-indicator formulas to plus and minus by wrapping OperationSymbolEnum, so
 * getSymbol returns the same text, "+" or "-".
 */
package kd.tmc.cff.common.enums;

/**
 * 业务指标公式允许的运算符，与公式编辑的计算符号文本一致
 */
public enum FormulaSymbolEnum {
    PLUS(OperationSymbolEnum.PLUS),
    MINUS(OperationSymbolEnum.MINUS);

    private final OperationSymbolEnum symbol;

    FormulaSymbolEnum(OperationSymbolEnum symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol.getValue();
    }
}

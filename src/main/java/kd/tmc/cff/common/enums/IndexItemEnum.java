/*
 * Lists the indicator items of chart series, each with a stored code and a localizable display
 * name; getEnum maps a code back to its item.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 图表系列的指标项；声明顺序即预置系列的创建顺序和展示顺序
 */
public enum IndexItemEnum {
    /**
     * EMPTY has an empty code and an empty display name.
     */
    EMPTY("EMPTY", ""),
    INFLOW("INFLOW", "流入"),
    OUTFLOW("OUTFLOW", "流出"),
    NET_INFLOW("NET_INFLOW", "净流入"),
    INVEST("INVEST", "投资理财到期"),
    DEBT("DEBT", "债务到期"),
    CUR_PERIOD_WRONG("CUR_PERIOD_WRONG", "当期错配率"),
    PERIOD_END_BALANCE("PERIOD_END_BALANCE", "预测期末余额"),
    BEST_CASH_HOLD_TOP("BEST_CASH_HOLD_TOP", "最佳现金持有量上限"),
    BEST_CASH_HOLD_LOW("BEST_CASH_HOLD_LOW", "最佳现金持有量下限"),
    TOTAL_OUTFLOW("TOTAL_OUTFLOW", "预测期内总流出"),
    TOTAL_INFLOW("TOTAL_INFLOW", "预测期内总流入"),
    TOTAL_FUNDS("TOTAL_FUNDS", "资金存量"),
    CURRENT_DEPOSIT("CURRENT_DEPOSIT", "活期存款"),
    FINANCE_DEPOSIT("FINANCE_DEPOSIT", "定期及理财"),
    INVENTORY_NOTES("INVENTORY_NOTES", "库存票据"),
    OTHER_FUNDS("OTHER_FUNDS", "其他资金"),
    CUSTOM("CUSTOM", "自定义");

    private final String value;
    private final String name;

    IndexItemEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The resource key comes from ordinal(), e.g. INFLOW loads "IndexItemEnum_1", with the
     * constant's text passed as the default. Inserting or reordering constants therefore shifts
     * every later key.
     */
    public String getName() {
        return ResManager.loadKDString(name, "IndexItemEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * Matching is exact, and an unknown or null code returns null.
     */
    public static IndexItemEnum getEnum(String value) {
        for (IndexItemEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Single application menu value for analysis schemes, exposed through getValue.
 */
package kd.tmc.cff.common.enums;

/**
 * 分析方案的应用菜单（cff_analyse_scheme.appmenu，多选）
 */
public enum AppMenuEnum {
    CASH_PREDICTION_ANALYSE("cashpredictanalyse");

    private final String value;

    AppMenuEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

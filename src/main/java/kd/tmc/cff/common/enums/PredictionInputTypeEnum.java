/*
 * Lists how a prediction-model item is forecast, by stored code and localized name, with a test
 * for summary items.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预测模型项目的预测方法（cff_predictionmodel.items_inputtype）
 */
public enum PredictionInputTypeEnum implements ITypeEnum {
    STOCK_IN_OUT("1", "存量收支"),
    PERIOD_BEGIN_POSITION("2", "期初余额"),
    SUMMARY_ITEM("3", "汇总项"),
    FORMULA_TERM("4", "公式项");

    private final String number;
    private final String name;

    PredictionInputTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * The resource key comes from ordinal(), e.g. FORMULA_TERM uses "PredictionInputTypeEnum_3".
     */
    public String getName() {
        return ResManager.loadKDString(name, "PredictionInputTypeEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * Identity comparison, so a null type is simply not a summary item.
     */
    public static boolean isSummaryTerm(PredictionInputTypeEnum inputType) {
        return inputType == SUMMARY_ITEM;
    }
}

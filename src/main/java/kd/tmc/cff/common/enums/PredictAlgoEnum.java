/*
 * Lists the forecasting algorithms with their stored code, localized name, parameter-panel control
 * key and the model name sent to the prediction service. Lookup goes through ITypeEnum.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能预测算法（cff_predictsetting.paramentry.predictalgo）：控件名为算法参数界面（cff_predictalgo）中
 * 该算法参数容器的标识，模型名为预测服务的模型
 */
public enum PredictAlgoEnum implements ITypeEnum {
    /** 未配置智能预测时按存量数据预测，不调用预测服务 */
    STOCK_PREDICT("0", "存量预测", null, null),
    ARIMA("1", "ARIMA", "arima", "arima"),
    SMOOTHING("2", "指数平滑", "smoothing", "holt_smoothing");

    private final String number;
    private final String name;
    private final String controlName;
    private final String predictModelName;

    PredictAlgoEnum(String number, String name, String controlName, String predictModelName) {
        this.number = number;
        this.name = name;
        this.controlName = controlName;
        this.predictModelName = predictModelName;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getValue() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "PredictAlgoEnum_" + ordinal(), "tmc-cff-common");
    }

    /**
     * Returns null for STOCK_PREDICT, which has neither a parameter panel nor a model; the same
     * holds for getPredictModelName.
     */
    public String getControlName() {
        return controlName;
    }

    public String getPredictModelName() {
        return predictModelName;
    }

    /**
     * An unknown or null code returns null. Every constant has a non-null number, so the shared
     * lookup never compares against a null code.
     */
    public static PredictAlgoEnum getByNumber(String number) {
        return ITypeEnum.getByNumber(number, PredictAlgoEnum.class);
    }
}

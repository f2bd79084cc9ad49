/*
 * Maps prediction-algorithm form field keys to the parameter names of the prediction service, e.g.
 * arima_p to p and smoothing_alpha to alpha.
 */
package kd.tmc.cff.common.property;

import java.util.HashMap;
import java.util.Map;

/**
 * 预测算法参数（cff_predictalgo）字段与预测服务参数名的对应
 */
public class PredictParamSettingProp {

    /**
     * HashMap, so iteration order is unspecified; read entries by field key.
     */
    public static final Map<String, String> parameterMap = new HashMap<>();

    static {
        parameterMap.put("arima_p", "p");
        parameterMap.put("arima_d", "d");
        parameterMap.put("arima_q", "q");
        parameterMap.put("smoothing_alpha", "alpha");
        parameterMap.put("smoothing_beta", "beta");
    }
}

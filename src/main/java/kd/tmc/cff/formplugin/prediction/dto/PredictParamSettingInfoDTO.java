/*
 * Serializable bean for one prediction-algorithm parameter: its form field key, its value, and the
 * name the prediction service uses for it.
 */
package kd.tmc.cff.formplugin.prediction.dto;

import java.io.Serializable;

/**
 * @description 算法参数信息对象
 */
public class PredictParamSettingInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 参数字段标识
     */
    private String paramName;
    /**
     * 参数值
     */
    private String paramValue;
    /**
     * 预测服务的参数名
     */
    private String sourceName;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    /**
     * Values are held as text, numeric parameters included.
     */
    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
}

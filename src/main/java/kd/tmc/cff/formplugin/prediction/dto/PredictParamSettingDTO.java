/*
 * Serializable holder that pairs an algorithm name with its list of parameter settings. The setter
 * stores the given list reference and the getter returns that same reference.
 */
package kd.tmc.cff.formplugin.prediction.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @description 算法参数设置对象
 */
public class PredictParamSettingDTO implements Serializable {

    private static final long serialVersionUID = 7581007604337808747L;

    private String algoName;

    /**
     * Stays null until setParamSettingInfos is called.
     */
    private List<PredictParamSettingInfoDTO> paramSettingInfos;

    public String getAlgoName() {
        return algoName;
    }

    public void setAlgoName(String algoName) {
        this.algoName = algoName;
    }

    public List<PredictParamSettingInfoDTO> getParamSettingInfos() {
        return paramSettingInfos;
    }

    public void setParamSettingInfos(List<PredictParamSettingInfoDTO> paramSettingInfos) {
        this.paramSettingInfos = paramSettingInfos;
    }
}

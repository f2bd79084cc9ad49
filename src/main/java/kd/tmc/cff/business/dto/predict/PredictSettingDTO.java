/*
 * Holds one forecasting scheme setting: how many history periods to fetch, a free-text background
 * on the industry and market, and its forecast parameter rows.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 智能预测方案设置（cff_predictsetting）
 */
public class PredictSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 取数的历史期数 */
    private Integer dataPeriod;
    /** 行业背景及市场环境说明 */
    private String backGroudInfo;
    /**
     * The list starts empty rather than null, so a setting with no rows can be read and added to
     * without a null check.
     */
    private List<PredictSettingParamEntryDTO> paramEntryList = new ArrayList<>();

    public Integer getDataPeriod() {
        return dataPeriod;
    }

    public void setDataPeriod(Integer dataPeriod) {
        this.dataPeriod = dataPeriod;
    }

    public String getBackGroudInfo() {
        return backGroudInfo;
    }

    public void setBackGroudInfo(String backGroudInfo) {
        this.backGroudInfo = backGroudInfo;
    }

    public List<PredictSettingParamEntryDTO> getParamEntryList() {
        return paramEntryList;
    }

    public void setParamEntryList(List<PredictSettingParamEntryDTO> paramEntryList) {
        this.paramEntryList = paramEntryList;
    }
}

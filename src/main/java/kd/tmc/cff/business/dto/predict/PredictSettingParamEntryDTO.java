/*
 * Holds one forecast parameter row of a scheme setting: the cash flow attribute it covers, the
 * forecast items in scope, the algorithm code, and two JSON strings for algorithm parameters and
 * impact factors. The JSON strings are kept as raw text and are not parsed here.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 智能预测方案设置的一条预测参数（cff_predictsetting.paramentry）
 */
public class PredictSettingParamEntryDTO implements Serializable {

    /**
     * With a fixed serialVersionUID, serialized copies stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 现金流属性编码 */
    private String cashFlowAttr;
    /** 预测项目范围，为空时为该现金流属性的全部项目 */
    private List<Long> predictItemScope = new ArrayList<>();
    /** 智能预测算法编码 */
    private String predictAlgo;
    /** 算法参数 JSON */
    private String paramSettingTag;
    /** 影响因子 JSON */
    private String impactFactorsTag;

    public String getCashFlowAttr() {
        return cashFlowAttr;
    }

    public void setCashFlowAttr(String cashFlowAttr) {
        this.cashFlowAttr = cashFlowAttr;
    }

    public List<Long> getPredictItemScope() {
        return predictItemScope;
    }

    /**
     * Passing an empty list does not switch the row off. It widens the row to every item of the
     * cash flow attribute.
     */
    public void setPredictItemScope(List<Long> predictItemScope) {
        this.predictItemScope = predictItemScope;
    }

    public String getPredictAlgo() {
        return predictAlgo;
    }

    public void setPredictAlgo(String predictAlgo) {
        this.predictAlgo = predictAlgo;
    }

    public String getParamSettingTag() {
        return paramSettingTag;
    }

    public void setParamSettingTag(String paramSettingTag) {
        this.paramSettingTag = paramSettingTag;
    }

    public String getImpactFactorsTag() {
        return impactFactorsTag;
    }

    public void setImpactFactorsTag(String impactFactorsTag) {
        this.impactFactorsTag = impactFactorsTag;
    }
}

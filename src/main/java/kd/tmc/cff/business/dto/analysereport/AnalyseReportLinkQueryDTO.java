package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 报表联查的条件：最近一次查询的体系、模型、方案、组织、预测币种，及选中单元格的维度成员
 */
public class AnalyseReportLinkQueryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;
    private Long predictModelId;
    private Long analyseSchemeId;
    private Long predictOrgId;
    /** 预测币种，null 为不限 */
    private List<Long> predictCurrencyId;
    private List<DimensionInfoBean> dimensionInfoBeans;
    private Long predictionRecordId;
    private boolean predictionRecordEnable;
    private List<Long> predictDataIds;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getPredictModelId() {
        return predictModelId;
    }

    public void setPredictModelId(Long predictModelId) {
        this.predictModelId = predictModelId;
    }

    public Long getAnalyseSchemeId() {
        return analyseSchemeId;
    }

    public void setAnalyseSchemeId(Long analyseSchemeId) {
        this.analyseSchemeId = analyseSchemeId;
    }

    public Long getPredictOrgId() {
        return predictOrgId;
    }

    public void setPredictOrgId(Long predictOrgId) {
        this.predictOrgId = predictOrgId;
    }

    public List<Long> getPredictCurrencyId() {
        return predictCurrencyId;
    }

    public void setPredictCurrencyId(List<Long> predictCurrencyId) {
        this.predictCurrencyId = predictCurrencyId;
    }

    public List<DimensionInfoBean> getDimensionInfoBeans() {
        return dimensionInfoBeans;
    }

    public void setDimensionInfoBeans(List<DimensionInfoBean> dimensionInfoBeans) {
        this.dimensionInfoBeans = dimensionInfoBeans;
    }

    public Long getPredictionRecordId() {
        return predictionRecordId;
    }

    public void setPredictionRecordId(Long predictionRecordId) {
        this.predictionRecordId = predictionRecordId;
    }

    public boolean isPredictionRecordEnable() {
        return predictionRecordEnable;
    }

    public void setPredictionRecordEnable(boolean predictionRecordEnable) {
        this.predictionRecordEnable = predictionRecordEnable;
    }

    public List<Long> getPredictDataIds() {
        return predictDataIds;
    }

    public void setPredictDataIds(List<Long> predictDataIds) {
        this.predictDataIds = predictDataIds;
    }
}

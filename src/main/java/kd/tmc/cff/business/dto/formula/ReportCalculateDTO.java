/*
 * Bundles what a report calculation needs: model, report, body system, the periods to compute, the
 * amounts and a flag for opening balances. dataMap is keyed by DimensionInfoBean, so keys match by
 * their dimension-member content, and each inner map gives amounts by value name. Both levels use
 * ConcurrentMap types.
 */
package kd.tmc.cff.business.dto.formula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 报表计算的输入：预测模型（汇总项、公式项、期初期末项）、报表、体系、要算的期间，以及各组维度成员下按值名的金额
 */
public class ReportCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private PredictionModelDTO modelDTO;
    private AnalyseReportDTO report;
    private FundPlanSystem system;
    /**
     * No default, so this is null until set.
     */
    private List<Long> periodScope;
    /**
     * Keys must not change after insertion, because a DimensionInfoBean's hash follows its map. A
     * lookup needs a bean with the same dimensions and Long member ids, in any order.
     */
    private ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap;
    /**
     * Primitive, so it is false by default, which means only periods without an amount get their
     * opening value filled.
     */
    private boolean needCalcBeginEndPeriod;

    public PredictionModelDTO getModelDTO() {
        return modelDTO;
    }

    public void setModelDTO(PredictionModelDTO modelDTO) {
        this.modelDTO = modelDTO;
    }

    public void setReport(AnalyseReportDTO report) {
        this.report = report;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    /** 要计算的期间，按先后 */
    public List<Long> getPeriodScope() {
        return periodScope;
    }

    public void setPeriodScope(List<Long> periodScope) {
        this.periodScope = periodScope;
    }

    public ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap) {
        this.dataMap = dataMap;
    }

    /** 是否以上期期末覆盖本期期初；否时只补本期没有数的期初 */
    public boolean isNeedCalcBeginEndPeriod() {
        return needCalcBeginEndPeriod;
    }

    public void setNeedCalcBeginEndPeriod(boolean needCalcBeginEndPeriod) {
        this.needCalcBeginEndPeriod = needCalcBeginEndPeriod;
    }
}

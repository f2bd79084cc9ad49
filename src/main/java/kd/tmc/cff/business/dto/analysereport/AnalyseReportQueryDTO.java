/*
 * Carries the filter-panel selections of the forecast analysis report as one serializable bean.
 * The link-query and multi-dimensional-query types extend it. Every field is a plain property with
 * a getter and setter and no checks. Only two fields have defaults: needQueryHistoryData is true,
 * and currentDate is set when the object is created. Every list field starts null, so readers must
 * handle null before iterating.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * 预测分析报表的查询条件：过滤面板所选，序列化后也交给智能预测流程与大屏
 */
public class AnalyseReportQueryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 体系 */
    private Long systemId;
    /** 预测模型 */
    private Long predictModelId;
    /** 分析方案 */
    private Long analyseSchemeId;
    /** 分析方案编码（加载大屏时填入） */
    private String analyseSchemeNumber;
    /** 预测组织 */
    private Long predictOrgId;
    /**
     * Display name kept beside predictOrgId; nothing here keeps the name and the id in step.
     */
    private String predictOrgName;
    /** 期间类型 */
    private Long periodTypeId;
    /**
     * Display name kept beside periodTypeId, set independently of it.
     */
    private String periodTypeName;
    /** 开始期间 */
    private Long beginPeriodId;
    /** 预测期数 */
    private Integer predictNum;
    /** 预测期间范围 */
    private List<Long> predictPeriodScope;
    /** 预测币种，null 为不限 */
    private List<Long> predictCurrencyId;
    /** 报告币 */
    private Long reportCurrencyId;
    /** 金额单位（AmountUnitEnum 的值） */
    private String amountUnit;
    /** 汇率表 */
    private Long exrateTable;
    /** 折算日期，null 为当前日期 */
    private Date exchangeRateDate;
    /** 现金流量设置 */
    private Long cashSettingId;
    /** 智能预测记录 */
    private Long predictionRecordId;
    /** 是否取智能预测记录的数据 */
    private boolean predictionRecordEnable;
    /** 业务模拟单据 id */
    private List<Long> predictDataIds;
    /** 业务模拟单据编号 */
    private List<String> predictDataBillNos;
    /** 智能预测方案设置 */
    private Long predictSettingId;
    /**
     * Display name kept beside predictSettingId, set independently of it.
     */
    private String predictSettingName;
    /** 是否取历史实际数 */
    private boolean needQueryHistoryData = true;
    /** 当前日期 */
    private Date currentDate = DateUtils.getCurrentDate();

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

    public String getAnalyseSchemeNumber() {
        return analyseSchemeNumber;
    }

    public void setAnalyseSchemeNumber(String analyseSchemeNumber) {
        this.analyseSchemeNumber = analyseSchemeNumber;
    }

    public Long getPredictOrgId() {
        return predictOrgId;
    }

    public void setPredictOrgId(Long predictOrgId) {
        this.predictOrgId = predictOrgId;
    }

    public String getPredictOrgName() {
        return predictOrgName;
    }

    public void setPredictOrgName(String predictOrgName) {
        this.predictOrgName = predictOrgName;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public String getPeriodTypeName() {
        return periodTypeName;
    }

    public void setPeriodTypeName(String periodTypeName) {
        this.periodTypeName = periodTypeName;
    }

    public Long getBeginPeriodId() {
        return beginPeriodId;
    }

    public void setBeginPeriodId(Long beginPeriodId) {
        this.beginPeriodId = beginPeriodId;
    }

    /**
     * Boxed Integer, null until set; unboxing it to int while null would throw.
     */
    public Integer getPredictNum() {
        return predictNum;
    }

    public void setPredictNum(Integer predictNum) {
        this.predictNum = predictNum;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show in this
     * query.
     */
    public List<Long> getPredictPeriodScope() {
        return predictPeriodScope;
    }

    public void setPredictPeriodScope(List<Long> predictPeriodScope) {
        this.predictPeriodScope = predictPeriodScope;
    }

    /**
     * May return null, which the field comment gives its own meaning; test for null before
     * iterating.
     */
    public List<Long> getPredictCurrencyId() {
        return predictCurrencyId;
    }

    public void setPredictCurrencyId(List<Long> predictCurrencyId) {
        this.predictCurrencyId = predictCurrencyId;
    }

    public Long getReportCurrencyId() {
        return reportCurrencyId;
    }

    public void setReportCurrencyId(Long reportCurrencyId) {
        this.reportCurrencyId = reportCurrencyId;
    }

    public String getAmountUnit() {
        return amountUnit;
    }

    /**
     * Stored as given; no check here that the string matches an AmountUnitEnum value.
     */
    public void setAmountUnit(String amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(Long exrateTable) {
        this.exrateTable = exrateTable;
    }

    /**
     * Returns null until set; this getter does not substitute a date.
     */
    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Long getCashSettingId() {
        return cashSettingId;
    }

    public void setCashSettingId(Long cashSettingId) {
        this.cashSettingId = cashSettingId;
    }

    public Long getPredictionRecordId() {
        return predictionRecordId;
    }

    public void setPredictionRecordId(Long predictionRecordId) {
        this.predictionRecordId = predictionRecordId;
    }

    /**
     * Primitive flag, false until a caller sets it.
     */
    public boolean isPredictionRecordEnable() {
        return predictionRecordEnable;
    }

    public void setPredictionRecordEnable(boolean predictionRecordEnable) {
        this.predictionRecordEnable = predictionRecordEnable;
    }

    /**
     * Ids and bill numbers are two separate lists; nothing here ties their order or length
     * together.
     */
    public List<Long> getPredictDataIds() {
        return predictDataIds;
    }

    public void setPredictDataIds(List<Long> predictDataIds) {
        this.predictDataIds = predictDataIds;
    }

    public List<String> getPredictDataBillNos() {
        return predictDataBillNos;
    }

    public void setPredictDataBillNos(List<String> predictDataBillNos) {
        this.predictDataBillNos = predictDataBillNos;
    }

    public Long getPredictSettingId() {
        return predictSettingId;
    }

    public void setPredictSettingId(Long predictSettingId) {
        this.predictSettingId = predictSettingId;
    }

    public String getPredictSettingName() {
        return predictSettingName;
    }

    public void setPredictSettingName(String predictSettingName) {
        this.predictSettingName = predictSettingName;
    }

    /**
     * Defaults to true, so it reads true unless a caller sets it false.
     */
    public boolean isNeedQueryHistoryData() {
        return needQueryHistoryData;
    }

    public void setNeedQueryHistoryData(boolean needQueryHistoryData) {
        this.needQueryHistoryData = needQueryHistoryData;
    }

    /**
     * Holds the moment the object was built unless replaced. When rebuilt from JSON that contains
     * the date, the setter overwrites the initializer's value.
     */
    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }
}

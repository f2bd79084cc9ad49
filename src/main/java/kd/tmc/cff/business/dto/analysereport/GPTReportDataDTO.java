/*
 * Wraps one report data cell with the results of a smart prediction: the predicted value, the
 * original and replacement values, the algorithm code, an info message and six validation metrics.
 * The metrics are held as strings exactly as set, with no arithmetic or formatting here. The
 * one-argument constructor shares the cell rather than copying it.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 智能预测的报表数据：管报数据单元格及其智能预测值、原值与替换值，所用算法、关键信息和验证指标
 */
public class GPTReportDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportDataDTO dataDTO;
    /** 是否为智能预测（大模型或小模型）给出的数据 */
    private boolean gptResult;
    /**
     * The three amounts are BigDecimal and null until set; nothing here derives one from another.
     */
    private BigDecimal gptValue;
    private BigDecimal sourceValue;
    private BigDecimal replaceValue;
    /** 预测算法编码 */
    private String predictAlgo;
    private String importInfoMsg;
    /**
     * Metrics are text; parse them before comparing, since string order differs from numeric
     * order, e.g. "10" sorts before "9".
     */
    private String maeValue;
    private String mapeValue;
    private String maseValue;
    private String rmseValue;
    private String smapeValue;
    private String r2Value;

    public GPTReportDataDTO() {
    }

    public GPTReportDataDTO(ReportDataDTO dataDTO) {
        // Keeps the caller's reference, so later changes to that cell show through this wrapper;
        // use the ReportDataDTO copy constructor first when a separate cell is needed.
        this.dataDTO = dataDTO;
    }

    public ReportDataDTO getDataDTO() {
        return dataDTO;
    }

    public void setDataDTO(ReportDataDTO dataDTO) {
        this.dataDTO = dataDTO;
    }

    /**
     * Primitive flag, so it reads false until set to true.
     */
    public boolean isGPTResult() {
        return gptResult;
    }

    public void setGPTResult(boolean gptResult) {
        this.gptResult = gptResult;
    }

    public BigDecimal getGptValue() {
        return gptValue;
    }

    public void setGptValue(BigDecimal gptValue) {
        this.gptValue = gptValue;
    }

    public BigDecimal getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(BigDecimal sourceValue) {
        this.sourceValue = sourceValue;
    }

    public BigDecimal getReplaceValue() {
        return replaceValue;
    }

    public void setReplaceValue(BigDecimal replaceValue) {
        this.replaceValue = replaceValue;
    }

    public String getPredictAlgo() {
        return predictAlgo;
    }

    public void setPredictAlgo(String predictAlgo) {
        this.predictAlgo = predictAlgo;
    }

    public String getImportInfoMsg() {
        return importInfoMsg;
    }

    public void setImportInfoMsg(String importInfoMsg) {
        this.importInfoMsg = importInfoMsg;
    }

    public String getMaeValue() {
        return maeValue;
    }

    public void setMaeValue(String maeValue) {
        this.maeValue = maeValue;
    }

    public String getMapeValue() {
        return mapeValue;
    }

    public void setMapeValue(String mapeValue) {
        this.mapeValue = mapeValue;
    }

    public String getMaseValue() {
        return maseValue;
    }

    public void setMaseValue(String maseValue) {
        this.maseValue = maseValue;
    }

    public String getRmseValue() {
        return rmseValue;
    }

    public void setRmseValue(String rmseValue) {
        this.rmseValue = rmseValue;
    }

    public String getSmapeValue() {
        return smapeValue;
    }

    public void setSmapeValue(String smapeValue) {
        this.smapeValue = smapeValue;
    }

    public String getR2Value() {
        return r2Value;
    }

    public void setR2Value(String r2Value) {
        this.r2Value = r2Value;
    }
}

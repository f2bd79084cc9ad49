/*
 * Plain bean holding a series expression, its display text and optional value factors. It keeps no
 * link between express and dimComputeInfo, so factor names used in the expression match the list
 * only if the caller fills both together.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

/**
 * 系列的“维度范围&统计数据设置”：表达式（"[科目id]"、"[F1]"组成的公式，或环形图的适用条件 JSON）、
 * 其展示文本，以及多维度时的取值因子
 */
public class ChartSeriesEntryDimInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String express;
    private String expressText;
    /**
     * Primitive, so false when never set. dimComputeInfo stays null unless set, whatever this flag
     * says.
     */
    private boolean multiDimCompute;
    private List<ChartSeriesEntryDimComputeDTO> dimComputeInfo;

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public String getExpressText() {
        return expressText;
    }

    public void setExpressText(String expressText) {
        this.expressText = expressText;
    }

    public boolean isMultiDimCompute() {
        return multiDimCompute;
    }

    public void setMultiDimCompute(boolean multiDimCompute) {
        this.multiDimCompute = multiDimCompute;
    }

    public List<ChartSeriesEntryDimComputeDTO> getDimComputeInfo() {
        return dimComputeInfo;
    }

    public void setDimComputeInfo(List<ChartSeriesEntryDimComputeDTO> dimComputeInfo) {
        this.dimComputeInfo = dimComputeInfo;
    }
}

/*
 * One named value factor: computeName labels it, and dimCombinaList holds its dimension-member
 * pairs. ChartSeriesEntryDimInfoDTO keeps a list of these.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

/**
 * 取值因子（F1、F2……）：各维度成员的组合
 */
public class ChartSeriesEntryDimComputeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String computeName;
    /**
     * There is no default list, so this is null until set, and callers iterating it must check or
     * set it first.
     */
    private List<ChartSeriesEntryDimCombinaDTO> dimCombinaList;

    public String getComputeName() {
        return computeName;
    }

    public void setComputeName(String computeName) {
        this.computeName = computeName;
    }

    public List<ChartSeriesEntryDimCombinaDTO> getDimCombinaList() {
        return dimCombinaList;
    }

    public void setDimCombinaList(List<ChartSeriesEntryDimCombinaDTO> dimCombinaList) {
        this.dimCombinaList = dimCombinaList;
    }
}

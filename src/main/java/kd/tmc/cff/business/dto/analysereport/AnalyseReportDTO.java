/*
 * Holds a generated report's period scope, its data cells and any warning messages; all three
 * lists start empty. reportDataList has no setter, so callers fill it by adding to the list the
 * getter returns.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成的预测分析报表：预测期间范围、报表中的数（已折算为报告币、按金额单位），以及取数时的提示
 */
public class AnalyseReportDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> predictPeriodScope = new ArrayList<>();
    private List<ReportDataDTO> reportDataList = new ArrayList<>();
    private List<String> warnMessages = new ArrayList<>();

    public void setPredictPeriodScope(List<Long> predictPeriodScope) {
        this.predictPeriodScope = predictPeriodScope;
    }

    public List<ReportDataDTO> getReportDataList() {
        return reportDataList;
    }

    public List<String> getWarnMessages() {
        return warnMessages;
    }

    public void setWarnMessages(List<String> warnMessages) {
        this.warnMessages = warnMessages;
    }
}

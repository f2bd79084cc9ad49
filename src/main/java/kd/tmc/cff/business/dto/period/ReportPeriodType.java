/*
 * Pairs a report period id with its granularity enum as a plain bean.
 */
package kd.tmc.cff.business.dto.period;

import java.io.Serializable;

import kd.tmc.cff.common.enums.PeriodType;

/**
 * 体系启用的上报期间类型（cff_bodysysmanage.applyrereportentry）
 */
public class ReportPeriodType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are null until set, and nothing here ties the id to the enum.
     */
    private Long reportPeriodId;
    private PeriodType periodType;

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }
}

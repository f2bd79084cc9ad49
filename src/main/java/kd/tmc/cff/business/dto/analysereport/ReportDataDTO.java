/*
 * Pairs one set of dimension members with an amount, the single unit of data in a report.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 报表的一个数：一组维度成员及其金额
 */
public class ReportDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private DimensionInfoBean dimensionInfoBean;
    private BigDecimal value;

    public ReportDataDTO() {
    }

    public ReportDataDTO(DimensionInfoBean dimensionInfoBean, BigDecimal value) {
        this.dimensionInfoBean = dimensionInfoBean;
        this.value = value;
    }

    /** 复制：维度成员另存一份 */
    public ReportDataDTO(ReportDataDTO source) {
        // Only the member bean is copied, through its copy method, and a null bean stays null. The
        // BigDecimal value is shared, which is harmless because BigDecimal is immutable.
        this(source.dimensionInfoBean == null ? null : source.dimensionInfoBean.copy(), source.value);
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}

/*
 * Extends the report query with the dimension members of the selected cells. dimensionInfoBeans
 * has no initial value and stays null until set.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.util.List;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 报表联查的条件：最近一次查询的体系、模型、方案、组织、预测币种、智能预测记录与业务模拟单据，
 * 及选中的各单元格的维度成员
 */
public class AnalyseReportLinkQueryDTO extends AnalyseReportQueryDTO {

    private static final long serialVersionUID = 1L;

    private List<DimensionInfoBean> dimensionInfoBeans;

    public List<DimensionInfoBean> getDimensionInfoBeans() {
        return dimensionInfoBeans;
    }

    public void setDimensionInfoBeans(List<DimensionInfoBean> dimensionInfoBeans) {
        this.dimensionInfoBeans = dimensionInfoBeans;
    }
}

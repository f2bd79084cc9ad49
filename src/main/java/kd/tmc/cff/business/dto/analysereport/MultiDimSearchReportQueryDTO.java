/*
 * Extends the report query with a drill-through scope, a dimension to expand rows by, the chosen
 * members of that dimension and the parent report's analysis template. None of the four added
 * fields has an initial value, so each is null until set.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.util.List;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

/**
 * 多维查询分析的查询条件：预测分析报表的过滤条件，加穿透的单元格（各一组维度成员）、展开的维度及其成员范围、
 * 父报表的分析模板
 */
public class MultiDimSearchReportQueryDTO extends AnalyseReportQueryDTO {

    private static final long serialVersionUID = 1L;

    /** 穿透范围：父报表所选单元格的维度成员 */
    private List<DimensionInfoBean> dimensionInfoBeans;
    /** 按其成员展开行的维度 */
    private Long dimensionId;
    /** 所选成员，为空时取穿透范围下的全部成员 */
    private List<Long> memberScopeIds;
    /**
     * The template is held by reference, not copied.
     */
    private AnalyseTplTemplateDTO templateDTO;

    public List<DimensionInfoBean> getDimensionInfoBeans() {
        return dimensionInfoBeans;
    }

    public void setDimensionInfoBeans(List<DimensionInfoBean> dimensionInfoBeans) {
        this.dimensionInfoBeans = dimensionInfoBeans;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<Long> getMemberScopeIds() {
        return memberScopeIds;
    }

    public void setMemberScopeIds(List<Long> memberScopeIds) {
        this.memberScopeIds = memberScopeIds;
    }

    public AnalyseTplTemplateDTO getTemplateDTO() {
        return templateDTO;
    }

    public void setTemplateDTO(AnalyseTplTemplateDTO templateDTO) {
        this.templateDTO = templateDTO;
    }
}

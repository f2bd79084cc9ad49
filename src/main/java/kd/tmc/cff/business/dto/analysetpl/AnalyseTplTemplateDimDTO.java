/*
 * Holds one dimension placed in a template area, as filled by AnalyseTplTemplateDTO.convertDims
 * from a layout entry row. It is a plain bean with getters and setters and no checks.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;

/**
 * 分析模板中的一个维度：所在分区（行、列、页面）、维度及其成员范围（空为全部成员）
 */
public class AnalyseTplTemplateDimDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private String dimensionName;
    private CffDimensionEnum dimType;
    /**
     * For templates built by convertDims, this matches the area list the DTO sits in, because the
     * location comes from the entry being read.
     */
    private DimLocationEnum location;
    /**
     * Left null when the layout row has no member property. An empty list comes only from a member
     * field with no values, so callers should treat both null and empty as "no scope".
     */
    private List<Long> memberScope;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public CffDimensionEnum getDimType() {
        return dimType;
    }

    public void setDimType(CffDimensionEnum dimType) {
        this.dimType = dimType;
    }

    public DimLocationEnum getLocation() {
        return location;
    }

    public void setLocation(DimLocationEnum location) {
        this.location = location;
    }

    public List<Long> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }
}

/*
 * Adds only the template metric type to a dimension member; the other fields and the child walk
 * come from DimMember.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import kd.tmc.cff.common.enums.TemplateMetricType;

/**
 * 量度成员
 */
public class MetricMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private TemplateMetricType templateMetricType;

    /** 预置量度类型，自建量度为 null */
    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }
}

/*
 * Builds the report part of an analysis scheme from its data entity. convertSchemeDataToTemplate
 * copies the header ids and name, then calls convertDims once for each of the row, column and page
 * layout entries, and turns the metric entry into a list of ids. getAllTemplateDim joins the three
 * areas in row, column, page order. The lists start empty, so a template built with the no-arg
 * constructor still returns non-null lists until a setter replaces them.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;

/**
 * 分析模板：分析方案（cff_analyse_scheme）的报表部分，即体系、预测模型、行列页面分区的维度与分析指标
 */
public class AnalyseTplTemplateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private Long systemId;
    private Long modelId;
    private String reportName;
    private List<AnalyseTplTemplateDimDTO> rowDimList = new ArrayList<>();
    private List<AnalyseTplTemplateDimDTO> colDimList = new ArrayList<>();
    private List<AnalyseTplTemplateDimDTO> pageDimList = new ArrayList<>();
    private List<Long> metricIdList = new ArrayList<>();

    /** 分析方案转为分析模板：分区维度按分录顺序，成员范围取“维度成员”，分析指标取各行的统计指标 */
    public static AnalyseTplTemplateDTO convertSchemeDataToTemplate(DynamicObject scheme) {
        // Fields are assigned directly rather than through setters, so the conversion runs without
        // any setter logic.
        AnalyseTplTemplateDTO template = new AnalyseTplTemplateDTO();
        template.schemeId = scheme.getLong("id");
        template.systemId = scheme.getLong("bodysys");
        template.modelId = scheme.getLong("predictionmodel");
        template.reportName = scheme.getString("templatename");
        template.rowDimList = convertDims(scheme, "rowdimlyt", DimLocationEnum.ROW);
        template.colDimList = convertDims(scheme, "coldimlyt", DimLocationEnum.COL);
        template.pageDimList = convertDims(scheme, "pagedimlyt", DimLocationEnum.PAGE);
        // Metric rows whose id reads as 0 are dropped, and duplicates are kept in entry order, so
        // metric ids 5, 0, 7, 5 give [5, 7, 5].
        template.metricIdList = scheme.getDynamicObjectCollection("analyseidx_entry").stream()
                .map(row -> row.getLong("analyseidx_metric")).filter(id -> id != 0L).collect(Collectors.toList());
        return template;
    }

    private static List<AnalyseTplTemplateDimDTO> convertDims(DynamicObject scheme, String prefix, DimLocationEnum location) {
        List<AnalyseTplTemplateDimDTO> dims = new ArrayList<>();
        // The prefix names the entry and its fields, so "rowdimlyt" reads rowdimlyt_entry, and on
        // each row rowdimlyt_dim and rowdimlyt_member. A new area needs fields that follow this
        // pattern.
        for (DynamicObject row : scheme.getDynamicObjectCollection(prefix + "_entry")) {
            DynamicObject dimension = row.getDynamicObject(prefix + "_dim");
            // A row with no dimension chosen is skipped, so the list can be shorter than the entry
            // while keeping the order of the rows that remain.
            if (dimension == null) {
                continue;
            }
            AnalyseTplTemplateDimDTO dim = new AnalyseTplTemplateDimDTO();
            dim.setDimensionId(dimension.getLong("id"));
            dim.setDimensionName(dimension.getString("cffname"));
            dim.setDimType(CffDimensionEnum.getDimsionByNumber(dimension.getString("basedata")));
            dim.setLocation(location);
            // The member scope is set only when the row has the member property. Otherwise it
            // stays null, and an empty multi-select gives an empty list instead.
            if (row.containsProperty(prefix + "_member")) {
                dim.setMemberScope(row.getDynamicObjectCollection(prefix + "_member").stream()
                        .map(member -> member.getLong("fbasedataid.id")).collect(Collectors.toList()));
            }
            dims.add(dim);
        }
        return dims;
    }

    /** 行、列、页面分区的全部维度 */
    @JSONField(serialize = false)
    public List<AnalyseTplTemplateDimDTO> getAllTemplateDim() {
        // A new list is built on every call, so adding to it leaves the template unchanged, but
        // the dimension DTOs inside are the same objects. It is excluded from JSON so the
        // dimensions are not written twice.
        List<AnalyseTplTemplateDimDTO> all = new ArrayList<>(rowDimList);
        all.addAll(colDimList);
        all.addAll(pageDimList);
        return all;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public List<AnalyseTplTemplateDimDTO> getRowDimList() {
        return rowDimList;
    }

    public void setRowDimList(List<AnalyseTplTemplateDimDTO> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public List<AnalyseTplTemplateDimDTO> getColDimList() {
        return colDimList;
    }

    public void setColDimList(List<AnalyseTplTemplateDimDTO> colDimList) {
        this.colDimList = colDimList;
    }

    public List<AnalyseTplTemplateDimDTO> getPageDimList() {
        return pageDimList;
    }

    public void setPageDimList(List<AnalyseTplTemplateDimDTO> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public List<Long> getMetricIdList() {
        return metricIdList;
    }

    public void setMetricIdList(List<Long> metricIdList) {
        this.metricIdList = metricIdList;
    }
}

/*
 * Holds a forecast system's dimensions in two lists, main and detail, plus its enabled report
 * period types; all three start empty rather than null. getDimList and getOptionDimensionByDimType
 * are derived views kept out of fastjson output, so serialized JSON holds only the stored lists.
 * Lookups by dimension type scan only the main list.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.period.ReportPeriodType;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * 预测体系（cff_bodysysmanage）：体系维度（主维度与可选维度）、明细维度和启用的上报期间类型
 */
public class FundPlanSystem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private List<Dimension> mainDimList = new ArrayList<>();
    private List<Dimension> detailDimList = new ArrayList<>();
    private List<ReportPeriodType> reportTypeList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** 体系的维度（cff_dimension） */
    public List<Dimension> getMainDimList() {
        return mainDimList;
    }

    public void setMainDimList(List<Dimension> mainDimList) {
        this.mainDimList = mainDimList;
    }

    /** 预测流水明细字段（每个字段一条记录）即明细维度 */
    public List<Dimension> getDetailDimList() {
        return detailDimList;
    }

    public void setDetailDimList(List<Dimension> detailDimList) {
        this.detailDimList = detailDimList;
    }

    public List<ReportPeriodType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    /** 体系维度与明细维度 */
    @JSONField(serialize = false)
    public List<Dimension> getDimList() {
        // A fresh list is built, so adding to or removing from the result leaves mainDimList and
        // detailDimList unchanged; main dimensions come first.
        List<Dimension> all = new ArrayList<>(mainDimList);
        all.addAll(detailDimList);
        return all;
    }

    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        // Compares enum constants by identity and returns the first match or null; detail
        // dimensions are not searched.
        return mainDimList.stream().filter(dimension -> dimension.getDimType() == dimType).findFirst().orElse(null);
    }

    /** 可选维度：往来单位、结算方式、自定义维度 */
    @JSONField(serialize = false)
    public List<Dimension> getOptionDimensionByDimType() {
        // Dimensions with a null type are dropped before getNumber is called. The rest are mapped
        // from their type number to CffDimensionEnum and kept, in main-list order, when
        // isOptionDim accepts the result.
        return mainDimList.stream()
                .filter(dimension -> dimension.getDimType() != null
                        && CffDimensionEnum.isOptionDim(CffDimensionEnum.getDimsionByNumber(dimension.getDimType().getNumber())))
                .collect(Collectors.toList());
    }
}

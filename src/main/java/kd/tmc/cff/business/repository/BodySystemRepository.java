/*
 * Assembles a FundPlanSystem from the cached system record: main dimensions with their member
 * trees come from DimensionRepository, enabled report period types from the system's entry rows,
 * and detail dimensions from detail plan field records.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.period.ReportPeriodType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.property.DetailPlanFieldsProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 读取预测体系：体系维度、预测流水明细字段（每个字段一条记录）即明细维度、启用的上报期间类型
 */
public class BodySystemRepository {

    /** 体系不存在时为 null */
    public static FundPlanSystem loadSystem(Long systemId) {
        // Only id, number, name and the report entry are loaded.
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "cff_bodysysmanage", "id,number,name,applyrereportentry");
        if (system == null) {
            return null;
        }
        FundPlanSystem fundPlanSystem = new FundPlanSystem();
        fundPlanSystem.setId(system.getLong("id"));
        // Main dimensions are filtered by the systemId argument.
        fundPlanSystem.setMainDimList(DimensionRepository.loadDimensions(new QFilter("bodysystem", "=", systemId)));
        List<ReportPeriodType> reportTypes = new ArrayList<>();
        for (DynamicObject row : system.getDynamicObjectCollection("applyrereportentry")) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            // Rows whose report type is empty or whose status is not "enable" are dropped.
            if (reportType != null && "enable".equals(row.getString("rereporttypestatus"))) {
                ReportPeriodType periodType = new ReportPeriodType();
                periodType.setReportPeriodId(reportType.getLong("id"));
                // The period type comes from the report type's organization report cycle number.
                periodType.setPeriodType(PeriodType.getByNumber(reportType.getString("orgreportcycle")));
                reportTypes.add(periodType);
            }
        }
        fundPlanSystem.setReportTypeList(reportTypes);
        List<Dimension> detailDims = new ArrayList<>();
        for (DynamicObject field : BusinessDataServiceHelper.loadFromCache("cff_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS,
                new QFilter[]{new QFilter("bodysys", "=", systemId)}).values()) {
            // Fields with an empty detail dimension type are skipped; each kept field becomes a
            // DETAIL dimension whose id is the field record id and whose number is that type.
            if (EmptyUtil.isNoEmpty(field.getString("detaildimtype"))) {
                Dimension dimension = new Dimension();
                dimension.setId(field.getLong("id"));
                dimension.setNumber(field.getString("detaildimtype"));
                dimension.setName(field.getString("name"));
                // The field name fills both name and cffName.
                dimension.setCffName(field.getString("name"));
                dimension.setSystemId(systemId);
                dimension.setDetailDimType(field.getString("detaildimtype"));
                dimension.setDimType(DimensionType.DETAIL);
                detailDims.add(dimension);
            }
        }
        fundPlanSystem.setDetailDimList(detailDims);
        return fundPlanSystem;
    }
}

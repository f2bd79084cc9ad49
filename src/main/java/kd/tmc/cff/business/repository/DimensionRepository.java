/*
 * Loads dimensions from the cache and gives each its member tree. Members of one dimension are
 * read sorted by sort code then number, turned into typed members by dimension type, then linked
 * to parents and associate accounts in a second pass. Subject, metric and period dimensions get
 * AccountMember, MetricMember and PeriodMember with their extra fields; others get plain
 * DimMember.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.TemplateMetricType;

/**
 * 读取体系维度（cff_dimension）及其成员（cff_member）
 */
public class DimensionRepository {

    /**
     * basedata holds the dimension type number.
     */
    private static final String DIMENSION_FIELDS = "id,number,name,cffname,basedata,bodysystem";
    /**
     * Union of member fields for all member kinds; toMember reads only those its type needs.
     */
    private static final String MEMBER_FIELDS = "id,number,name,level,sortcode,sourceid,enable,parent,flowtype,cashflowattr,"
            + "beginorendmark,associateaccount,metricpresettype,startdate,enddate,periodtype,reporttype,appid";

    public static List<Dimension> loadDimensions(QFilter filter) {
        List<Dimension> dimensions = new ArrayList<>();
        // Each dimension also triggers one member query, so n dimensions make n+1 cache reads.
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache("cff_dimension", DIMENSION_FIELDS, new QFilter[]{filter}).values()) {
            Dimension dimension = new Dimension();
            dimension.setId(row.getLong("id"));
            dimension.setNumber(row.getString("number"));
            dimension.setName(row.getString("name"));
            dimension.setCffName(row.getString("cffname"));
            dimension.setSystemId(row.getLong("bodysystem"));
            // loadMainDimensionBySystemId filters on the same basedata field.
            dimension.setDimType(DimensionType.getByNumber(row.getString("basedata")));
            dimension.setMemberTree(loadMemberTree(dimension.getId(), dimension.getDimType()));
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /** 体系下某一类型的维度 */
    public static List<Dimension> loadMainDimensionBySystemId(Long systemId, DimensionType dimType) {
        // Example: the metric type returns only the system's metric dimensions, each with its
        // member tree.
        return loadDimensions(new QFilter("bodysystem", "=", systemId).and("basedata", "=", dimType.getNumber()));
    }

    private static List<DimMember> loadMemberTree(Long dimensionId, DimensionType dimType) {
        // Sorting by sortcode then number sets both the map order and the order of children under
        // each parent.
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache("cff_member", MEMBER_FIELDS,
                new QFilter[]{new QFilter("dimension", "=", dimensionId)}, "sortcode,number");
        // The first pass builds every member so the second pass can link to a parent or associate
        // account that comes later in the order.
        Map<Long, DimMember> members = new LinkedHashMap<>();
        for (DynamicObject row : rows.values()) {
            members.put(row.getLong("id"), toMember(row, dimType));
        }
        List<DimMember> roots = new ArrayList<>();
        for (DynamicObject row : rows.values()) {
            DimMember member = members.get(row.getLong("id"));
            // A parent id not among this dimension's members, including an unset parent, makes the
            // member a root.
            DimMember parent = members.get(row.getLong("parent"));
            (parent == null ? roots : parent.getChildren()).add(member);
            // The associate account is looked up in the same map; an id outside this dimension
            // gives null.
            if (member instanceof AccountMember) {
                ((AccountMember) member).setAssociateAccount((AccountMember) members.get(row.getLong("associateaccount")));
            }
        }
        return roots;
    }

    private static DimMember toMember(DynamicObject row, DimensionType dimType) {
        DimMember member;
        // The dimension type decides the subclass; only these three types get extra fields.
        if (dimType == DimensionType.SUBJECTS) {
            AccountMember account = new AccountMember();
            account.setFlowType(FlowType.getByNumber(row.getString("flowtype")));
            account.setCashFlowAttr(ITypeEnum.getByNumber(row.getString("cashflowattr"), CashFlowAttrEnum.class));
            account.setPeriodDirection(PeriodDirection.getByNumber(row.getString("beginorendmark")));
            member = account;
        } else if (dimType == DimensionType.METRIC) {
            MetricMember metric = new MetricMember();
            metric.setTemplateMetricType(TemplateMetricType.getByCode(row.getString("metricpresettype")));
            member = metric;
        } else if (dimType == DimensionType.PERIOD) {
            PeriodMember period = new PeriodMember();
            // Dates are read raw and cast, so the stored values must be Date.
            period.setStartDate((Date) row.get("startdate"));
            period.setEndDate((Date) row.get("enddate"));
            period.setPeriodType(PeriodType.getByNumber(row.getString("periodtype")));
            // The period's report type id is stored as periodTypeId.
            period.setPeriodTypeId(row.getLong("reporttype"));
            period.setAppId(row.getString("appid"));
            member = period;
        } else {
            member = new DimMember();
        }
        member.setId(row.getLong("id"));
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        member.setLevel(row.getInt("level"));
        member.setSortCode(row.getString("sortcode"));
        member.setSourceId(row.getLong("sourceid"));
        // Enabled only when the enable field is the string "1".
        member.setEnable("1".equals(row.getString("enable")));
        return member;
    }
}

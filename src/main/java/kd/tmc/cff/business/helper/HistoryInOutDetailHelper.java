/*
 * Supports the history income and expense detail: it opens the source bills behind selected
 * details, flags rows whose counterparty is an organization in the system, and lists the forecast
 * organizations the current user may pick in a system.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.helper.ModelHelper;

/**
 * 历史收支明细：联查来源单据、内部往来标识、可用的预测组织
 */
public class HistoryInOutDetailHelper {

    /** 往来类型：内部组织 */
    public static final String OP_USER_TYPE_ORG = "bos_org";

    /**
     * 打开明细的来源单据：同一类单据只有一张时打开该单据，多张时打开按 id 过滤的单据列表；手工新增的明细没有来源单据
     */
    public static void showSourceBill(IFormView view, List<Long> detailIds) {
        // Bill types keep the order they are first seen, and one form opens per type.
        Map<String, List<Long>> billIdsByType = new LinkedHashMap<>();
        for (DynamicObject detail : QueryServiceHelper.query("cff_history_inout_dtl", "sourcebilltype,sourcebillid",
                new QFilter[]{new QFilter("id", "in", detailIds)})) {
            // A source bill id of 0 means the detail has no source bill, so it is skipped. If
            // every detail is skipped, nothing opens.
            if (detail.getLong("sourcebillid") != 0L) {
                billIdsByType.computeIfAbsent(detail.getString("sourcebilltype"), type -> new ArrayList<>()).add(detail.getLong("sourcebillid"));
            }
        }
        for (Map.Entry<String, List<Long>> bills : billIdsByType.entrySet()) {
            // Several details can point to the same bill, so ids are made distinct before
            // counting. For example, bills 7, 7 and 9 give two ids, which opens a list.
            List<Long> billIds = bills.getValue().stream().distinct().collect(Collectors.toList());
            if (billIds.size() > 1) {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bills.getKey(), false, 0, false);
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", billIds));
                listShowParameter.setCustomParam("param_from_link_search_child", true);
                view.showForm(listShowParameter);
            } else {
                // A single bill opens read-only in a new main tab.
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(bills.getKey());
                billShowParameter.setPkId(billIds.get(0));
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(billShowParameter);
            }
        }
    }

    /** 往来单位为本系统的组织时为内部收支 */
    public static void setInnerInOutFlag(List<DynamicObject> entryRows) {
        for (DynamicObject row : entryRows) {
            String opUserName = row.getString("opusername");
            // A row is internal only when its counterparty type is bos_org, its name is not empty,
            // and a bos_org with exactly that name exists. The match is by name, and each row runs
            // one existence query.
            row.set("isinternal", OP_USER_TYPE_ORG.equals(row.getString("opusertype")) && opUserName != null && !opUserName.isEmpty()
                    && QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("name", "=", opUserName)}));
        }
    }

    /** 当前用户在体系下可用的预测组织（cff_member） */
    public static List<Long> loadAuthPredictOrgIds(Long sysId) {
        // The organizations come from the user's permission scope for this detail form. They are
        // kept only where they are also ORG-type cff_member ids of the given system, and those
        // member ids are returned.
        List<Long> authOrgIds = ModelHelper.getOrgAuthScopeWithCheckManager(AppTypeEnum.CFF.getCode(), "cff_history_inout_dtl");
        return QueryServiceHelper.queryPrimaryKeys("cff_member", new QFilter[]{new QFilter("bodysystem", "=", sysId),
                new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()), new QFilter("id", "in", authOrgIds)}, null, -1)
                .stream().map(Long.class::cast).collect(Collectors.toList());
    }
}

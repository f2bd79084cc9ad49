/*
 * Writes one cff_history_inout_dtl per source bill. For each actual-purpose match rule of the
 * system, optionally limited to chosen business bills, the rule's bills in the date range and
 * chosen orgs are mapped to members and saved as a detail with a single entry row. An existing
 * detail is found by system, source bill type and source bill id; it is rewritten only under cover
 * update, and unmappable bills are skipped. Each bill is saved on its own, so earlier ones stay
 * written if a later one fails.
 */
package kd.tmc.cff.business.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.helper.HistoryInOutDetailHelper;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史收支明细同步：体系启用的实际取数规则（可限于所选业务单据）的单据，按所选组织与日期范围，
 * 每张单据写一张历史收支明细（cff_history_inout_dtl）。已同步过的单据，覆盖更新时重写其明细，否则跳过；
 * 手工新增的明细不动。
 */
public class SyncHistoryInOutDetailDataTask extends AbstractSourceBillSyncTask {

    /** 数据来源：系统同步 */
    public static final String DATA_SOURCE_SYNC = "SYNC";

    @Override
    protected void sync(SyncForecastDataParam param, FundPlanSystem system) {
        for (DynamicObject rule : loadMatchRules(param.getSystemId(), MatchRuleFetchPurposeEnum.PRACTICAL)) {
            // The rule's business bill id is compared as a string with the chosen ids; with none
            // chosen, every rule is used.
            if (EmptyUtil.isNoEmpty(param.getSourceBillIds()) && !param.getSourceBillIds().contains(rule.getString("businessbill.id"))) {
                continue;
            }
            String billType = rule.getString("businessbill.number");
            for (DynamicObject bill : loadBills(rule, param.getBeginDate(), param.getEndDate(), param.getOrgIds())) {
                DynamicObject detail = BusinessDataServiceHelper.loadSingle("cff_history_inout_dtl", null, new QFilter[]{
                        new QFilter("bodysys", "=", system.getId()), new QFilter("sourcebilltype", "=", billType),
                        new QFilter("sourcebillid", "=", bill.getPkValue())});
                Map<String, Long> members = resolveMembers(system, rule, bill);
                // Without cover update any existing detail is skipped, whether or not the user
                // changed it; with cover update, even a modified detail is rewritten.
                if (members == null || (detail != null && !param.isCoverUpdate())) {
                    skipped++;
                    continue;
                }
                if (detail == null) {
                    detail = newDetail("cff_history_inout_dtl");
                }
                fillDetail(detail, system, billType, bill, members);
                SaveServiceHelper.save(new DynamicObject[]{detail});
                written++;
            }
        }
    }

    private static void fillDetail(DynamicObject detail, FundPlanSystem system, String billType, DynamicObject bill, Map<String, Long> members) {
        detail.set("billno", bill.getString("billno"));
        detail.set("bodysys", system.getId());
        detail.set("org", members.get("org"));
        // org gets the resolved org member id, while relateorg keeps the bill's own org.
        detail.set("relateorg", bill.getDynamicObject("org"));
        detail.set("bizdate", bill.getDate("bizdate"));
        detail.set("sourcebilltype", billType);
        detail.set("sourcebillid", bill.getPkValue());
        detail.set("sourcebillno", bill.getString("billno"));
        // SYNC as data source and datamodified false mark the detail as written by this sync.
        detail.set("datasource", DATA_SOURCE_SYNC);
        detail.set("datamodified", false);
        detail.set("modifier", RequestContext.get().getCurrUserId());
        detail.set("modifytime", DateUtils.getCurrentTime());
        // Old rows are cleared so the detail always ends with exactly one row for the bill.
        detail.getDynamicObjectCollection("entry").clear();
        DynamicObject row = detail.getDynamicObjectCollection("entry").addNew();
        setMembers(row, members);
        row.set("currency", bill.getDynamicObject("currency"));
        row.set("amount", bill.getBigDecimal("amount"));
        row.set("opusertype", bill.getString("opusertype"));
        row.set("opusername", bill.getString("opusername"));
        HistoryInOutDetailHelper.setInnerInOutFlag(Collections.singletonList(row));
    }
}

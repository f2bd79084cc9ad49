/*
 * Builds forecast details from source bills. For each chosen prediction model and each
 * forecast-purpose match rule of the system, the rule's bills in the date range are mapped to
 * dimension members, kept only when their subject and org fit the model, and grouped by org. Each
 * org group becomes one cff_forecast_detail with one entry row per bill, found again by system,
 * model, org, source bill and the exact begin and end dates. Rules are loaded once and reused for
 * every model; skipped counts bills left out, while written counts details saved.
 */
package kd.tmc.cff.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测明细同步：对所选的每个预测模型，体系启用的预测取数规则的单据中，业务日期在范围内、科目属于模型
 * （及所选预测项目）、组织在模型的组织范围内的，按组织与业务单据各写一张预测明细（cff_forecast_detail），
 * 一张单据一行。同模型、组织、业务单据、日期范围的明细重写；用户改过的（datamodified）只在覆盖更新时重写。
 */
public class SyncForecastDataTask extends AbstractSourceBillSyncTask {

    @Override
    protected void sync(SyncForecastDataParam param, FundPlanSystem system) {
        List<DynamicObject> rules = loadMatchRules(param.getSystemId(), MatchRuleFetchPurposeEnum.FORECAST);
        for (Long modelId : param.getPredictionModels()) {
            PredictionModelDTO model = PredictionModelRepository.loadModel(modelId);
            // An id whose model cannot be loaded is passed over without counting anything.
            if (model == null) {
                continue;
            }
            // With no subjects chosen, all of the model's subjects are kept, otherwise only the
            // overlap: model {1,2,3} with chosen {2,5} leaves {2}.
            Set<Long> subjects = model.getAllSubjectIds().stream()
                    .filter(subject -> EmptyUtil.isEmpty(param.getSubjects()) || param.getSubjects().contains(subject)).collect(Collectors.toSet());
            Set<Long> orgScope = model.getMemberScopeByDimNumber(CffDimensionEnum.ORG.getNumber());
            for (DynamicObject rule : rules) {
                Map<Long, List<Object[]>> billsByOrg = new LinkedHashMap<>();
                for (DynamicObject bill : loadBills(rule, param.getBeginDate(), param.getEndDate(), null)) {
                    Map<String, Long> members = resolveMembers(system, rule, bill);
                    // A bill is skipped when it cannot be mapped (null members), when its subject
                    // is outside the set, or when the model has an org scope that lacks its org;
                    // an empty scope admits every org.
                    if (members == null || !subjects.contains(members.get("subject"))
                            || (!orgScope.isEmpty() && !orgScope.contains(members.get("org")))) {
                        skipped++;
                        continue;
                    }
                    // LinkedHashMap keeps orgs in the order their first bill was met, and details
                    // are written in that order.
                    billsByOrg.computeIfAbsent(members.get("org"), org -> new ArrayList<>()).add(new Object[]{bill, members});
                }
                billsByOrg.forEach((org, bills) -> writeDetail(param, modelId, rule, org, bills));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void writeDetail(SyncForecastDataParam param, Long modelId, DynamicObject rule, Long org, List<Object[]> bills) {
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("cff_forecast_detail", null, new QFilter[]{
                new QFilter("bodysys", "=", param.getSystemId()), new QFilter("predictionmodel", "=", modelId),
                new QFilter("org", "=", org), new QFilter("sourcebill", "=", rule.getDynamicObject("businessbill").getPkValue()),
                new QFilter("startdate", "=", param.getBeginDate()), new QFilter("enddate", "=", param.getEndDate())});
        // A user-modified detail is kept unless cover update is set; all of this group's bills
        // then count as skipped and nothing is saved.
        if (detail != null && detail.getBoolean("datamodified") && !param.isCoverUpdate()) {
            skipped += bills.size();
            return;
        }
        if (detail == null) {
            detail = newDetail("cff_forecast_detail");
            // Billno is set only on creation: model 7, org 12 and bill number AP give FD-7-12-AP.
            // A rewritten detail keeps its number.
            detail.set("billno", "FD-" + modelId + "-" + org + "-" + rule.getString("businessbill.number"));
        }
        detail.set("bodysys", param.getSystemId());
        detail.set("predictionmodel", modelId);
        detail.set("org", org);
        detail.set("sourcebill", rule.getDynamicObject("businessbill"));
        detail.set("startdate", param.getBeginDate());
        detail.set("enddate", param.getEndDate());
        // Resetting datamodified lets a later run without cover update rewrite this detail again.
        detail.set("datamodified", false);
        detail.set("modifytime", DateUtils.getCurrentTime());
        // Old rows are cleared so the detail holds only the bills of this run.
        detail.getDynamicObjectCollection("entryentity").clear();
        List<String> billIds = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] billAndMembers : bills) {
            DynamicObject bill = (DynamicObject) billAndMembers[0];
            DynamicObject row = detail.getDynamicObjectCollection("entryentity").addNew();
            setMembers(row, (Map<String, Long>) billAndMembers[1]);
            row.set("forecastdate", bill.getDate("bizdate"));
            row.set("forecastamt", bill.getBigDecimal("amount"));
            row.set("opusertype", bill.getString("opusertype"));
            row.set("opusername", bill.getString("opusername"));
            row.set("sourcebillno", bill.getString("billno"));
            billIds.add(String.valueOf(bill.getPkValue()));
            total = total.add(bill.getBigDecimal("amount"));
        }
        // Bill ids are joined with commas, e.g. 101,102, and the total is the sum of the entry
        // amounts.
        detail.set("billids_tag", String.join(",", billIds));
        detail.set("totalforecastamt", total);
        SaveServiceHelper.save(new DynamicObject[]{detail});
        written++;
    }
}

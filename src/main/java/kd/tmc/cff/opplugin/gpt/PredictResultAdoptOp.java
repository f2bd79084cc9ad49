/*
 * Reads the query and report rows kept on the result page, then resolves the system's subject,
 * currency and period dimensions and its custom dimension order. It builds one prediction record
 * with one entry per usable row and saves it. Rows without a subject member or a resolvable period
 * are skipped.
 */
package kd.tmc.cff.opplugin.gpt;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 采纳智能预测结果（adopt）：把预测结果界面（cff_gpt_predictresultshow）的报表数据存为一张预测记录（cff_predictionrecord），
 * 记下智能预测会话；每个预测项目、币别、期间、自定义维度成员一行，金额取替换后的值，智能预测给出的行为预测数据。
 * 记录 id 作为操作结果的 recordId 返回
 */
public class PredictResultAdoptOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is read: the result page holding the tags.
        DynamicObject page = e.getDataEntities()[0];
        AnalyseReportQueryDTO query = CffSerializeUtil.deserializeJson(page.getString("querydto_tag"), AnalyseReportQueryDTO.class);
        // deCompressList gives null for a missing or empty tag, which the next check rejects with
        // a user message.
        List<GPTReportDataDTO> rows = CffSerializeUtil.deCompressList(page.getString("reportdata_tag"), GPTReportDataDTO.class);
        CffAssertUtil.isNotEmpty(rows, ResManager.loadKDString("暂无可采纳的智能预测结果。", "PredictResultAdoptOp_0", "tmc-cff-opplugin"));
        FundPlanSystem system = BodySystemRepository.loadSystem(query.getSystemId());
        // Ids of the system's main dimensions; each row's dimension bean is read by them.
        Long subjectDimId = system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
        Long currencyDimId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        Long periodDimId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        // Custom dimension id to sequence number; the sequence picks the entry field the member is
        // stored in.
        Map<Long, Integer> customSeq = CustomDimSeqHelper.loadCustomDimSeqMap(query.getSystemId());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cff_predictionrecord");
        int count = TmcDataServiceHelper.count("cff_predictionrecord", new QFilter[] {new QFilter("bodysys", "=", query.getSystemId())});
        // Counts existing records of the same system: 7 give YCJL-0008, and past 9999 the number
        // grows wider, e.g. YCJL-10000.
        record.set("billno", String.format("YCJL-%04d", count + 1));
        record.set("bodysys", query.getSystemId());
        record.set("org", query.getPredictOrgId());
        record.set("createtime", new Date());
        record.set("sessionid", page.getString("traceid"));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        for (GPTReportDataDTO row : rows) {
            DimensionInfoBean bean = row.getDataDTO().getDimensionInfoBean();
            Object periodId = bean.getMemberByDimensionId(periodDimId);
            PeriodMember period = periodId == null ? null
                    : system.getMainDimensionByDimType(DimensionType.PERIOD).getDimMemberById((Long) periodId, PeriodMember.class);
            // A row is dropped if it has no period id, its period resolves to null, or it has no
            // subject; currency may still be empty.
            if (period == null || bean.getMemberByDimensionId(subjectDimId) == null) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            entry.set("subject", bean.getMemberByDimensionId(subjectDimId));
            entry.set("currencymember", bean.getMemberByDimensionId(currencyDimId));
            // The entry's business date is the start date of the row's period.
            entry.set("bizdate", period.getStartDate());
            customSeq.forEach((dimId, seq) -> entry.set(CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq), bean.getMemberByDimensionId(dimId)));
            // A replaced value wins: replaceValue 120 with value 100 stores 120, and with no
            // replacement 100 is stored.
            entry.set("amount", row.getReplaceValue() != null ? row.getReplaceValue() : row.getDataDTO().getValue());
            entry.set("ispredict", row.isGPTResult());
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        // Read after the save, so the stored key is returned as text.
        getOperationResult().getCustomData().put("recordId", String.valueOf(record.getPkValue()));
    }
}

/*
 * Builds the history input for a smart prediction by summing history income and expense detail
 * rows from the periods before the begin period into report cells. historyPeriods picks those
 * periods, and scope reads the member ranges the analysis template sets for org, currency and
 * subject. The query is narrowed by system, bill status, date range and those ranges. Each row is
 * filed under the prediction org and report currency rather than its own, plus its subject,
 * period, the practical-amount metric and any option dimension placed on the template's rows or
 * columns. When there are no periods or no summed cells, a failed result with one shared message
 * comes back.
 */
package kd.tmc.cff.business.service.historyinout.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.helper.PeriodHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.service.historyinout.HistoryInOutDetailQueryService;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 历史收支明细查询：已审核的明细按预测组织、报告币别汇总（金额不折算），每个单元格带科目、期间、实际金额量度，
 * 以及分析模板行、列上的可选维度的成员
 */
public class HistoryInOutDetailQueryServiceImpl implements HistoryInOutDetailQueryService {

    private static final String FIELDS = "org,bizdate,entry.subject,entry.currencymember,entry.amount,entry.company,"
            + "entry.settlement,entry.custom1,entry.custom2,entry.custom3";
    /**
     * Fields holding option-dimension members, checked for every row in this order.
     */
    private static final String[] OPTION_FIELDS = {"entry.company", "entry.settlement", "entry.custom1", "entry.custom2", "entry.custom3"};

    @Override
    public CffOperateResultDTO<List<ReportDataDTO>> loadDetailDataByPredictSetting(AnalyseReportQueryDTO queryDTO,
            PredictSettingDTO settingDTO, AnalyseTplTemplateDTO templateDTO) {
        FundPlanSystem system = BodySystemRepository.loadSystem(queryDTO.getSystemId());
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // getDataPeriod is the number of earlier periods to read, and the same count appears in
        // the no-data message.
        List<PeriodMember> periods = historyPeriods(system, periodDim, queryDTO.getBeginPeriodId(), settingDTO.getDataPeriod());
        String noData = String.format(ResManager.loadKDString("预测组织在开始期间前%1$s期内暂无历史收支明细，请检查。",
                "HistoryInOutDetailQueryServiceImpl_0", "tmc-cff-business"), settingDTO.getDataPeriod());
        if (periods.isEmpty()) {
            return CffOperateResultDTO.fail(noData);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bodysys", "=", system.getId()));
        filters.add(new QFilter("billstatus", "=", "C"));
        // The range runs from the start of the list's first period to the end of its last.
        filters.add(new QFilter("bizdate", ">=", periods.get(0).getStartDate()));
        filters.add(new QFilter("bizdate", "<=", periods.get(periods.size() - 1).getEndDate()));
        List<Long> orgScope = scope(templateDTO, orgDim);
        // Without a template org range, the predict org and its enabled children from
        // getAllChildMember are queried, so the predict org id must be a member of the org
        // dimension.
        if (orgScope.isEmpty()) {
            DimMember org = orgDim.getDimMemberById(queryDTO.getPredictOrgId());
            orgScope.add(queryDTO.getPredictOrgId());
            org.getAllChildMember().stream().filter(DimMember::isEnable).forEach(child -> orgScope.add(child.getId()));
        }
        filters.add(new QFilter("org", "in", orgScope));
        List<Long> currencyScope = scope(templateDTO, currencyDim);
        // Currency falls back to the predict currency list; when both are empty, no currency
        // filter is added and every currency is read.
        if (currencyScope.isEmpty() && EmptyUtil.isNoEmpty(queryDTO.getPredictCurrencyId())) {
            currencyScope.addAll(queryDTO.getPredictCurrencyId());
        }
        if (!currencyScope.isEmpty()) {
            filters.add(new QFilter("entry.currencymember", "in", currencyScope));
        }
        List<Long> subjectScope = scope(templateDTO, subjectDim);
        // Without a template subject range, every subject is read.
        if (!subjectScope.isEmpty()) {
            filters.add(new QFilter("entry.subject", "in", subjectScope));
        }
        // The first practical-amount metric member; with no metric dimension or no such member,
        // cells carry no metric.
        Long practicalAmtId = metricDim == null ? null : metricDim.getAllDimMemberList(MetricMember.class).stream()
                .filter(member -> member.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT)
                .map(DimMember::getId).findFirst().orElse(null);
        Set<Long> layoutDimIds = new HashSet<>();
        templateDTO.getRowDimList().forEach(dim -> layoutDimIds.add(dim.getDimensionId()));
        templateDTO.getColDimList().forEach(dim -> layoutDimIds.add(dim.getDimensionId()));
        Map<Long, Long> optionDimByMember = new HashMap<>();
        // Maps each member id of the option dimensions on the template layout to its dimension id,
        // so a row's member value tells which dimension it fills.
        for (Dimension dimension : system.getOptionDimensionByDimType()) {
            if (layoutDimIds.contains(dimension.getId())) {
                dimension.getAllDimMemberList().forEach(member -> optionDimByMember.put(member.getId(), dimension.getId()));
            }
        }
        Map<DimensionInfoBean, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cff_history_inout_dtl", FIELDS, filters.toArray(new QFilter[0]), "bizdate")) {
            // The first history period whose range holds the row's bizdate by
            // DateRangeUtils.inRange; rows outside every period or without a subject are skipped.
            PeriodMember period = periods.stream().filter(member -> DateRangeUtils.inRange(member.getStartDate(), member.getEndDate(),
                    row.getDate("bizdate"))).findFirst().orElse(null);
            if (period == null || EmptyUtil.isEmpty(row.get("entry.subject"))) {
                continue;
            }
            // Org and currency come from the query, not the row, so amounts of child orgs and of
            // every currency add into one cell without conversion.
            DimensionInfoBean bean = new DimensionInfoBean()
                    .addDimensionInfo(orgDim.getId(), queryDTO.getPredictOrgId())
                    .addDimensionInfo(currencyDim.getId(), queryDTO.getReportCurrencyId())
                    .addDimensionInfo(subjectDim.getId(), row.getLong("entry.subject"));
            for (String field : OPTION_FIELDS) {
                // A member not in the option map, such as one of a dimension off the layout,
                // leaves its dimension out of the key, so those amounts roll up together.
                Long dimId = optionDimByMember.get(row.getLong(field));
                if (dimId != null) {
                    bean.addDimensionInfo(dimId, row.getLong(field));
                }
            }
            bean.addDimensionInfo(periodDim.getId(), period.getId());
            if (practicalAmtId != null) {
                bean.addDimensionInfo(metricDim.getId(), practicalAmtId);
            }
            // Rows with equal keys add up: two rows of 100 and 50 under the same subject, period
            // and members give one cell of 150.
            sums.merge(bean, row.getBigDecimal("entry.amount"), BigDecimal::add);
        }
        if (sums.isEmpty()) {
            return CffOperateResultDTO.fail(noData);
        }
        List<ReportDataDTO> cells = new ArrayList<>(sums.size());
        sums.forEach((bean, amount) -> {
            ReportDataDTO cell = new ReportDataDTO();
            cell.setDimensionInfoBean(bean);
            cell.setValue(amount);
            cells.add(cell);
        });
        return CffOperateResultDTO.success(cells);
    }

    /** 开始期间之前的同类期间（同一期间类型），按开始日期取最近的若干期 */
    private List<PeriodMember> historyPeriods(FundPlanSystem system, Dimension periodDim, Long beginPeriodId, Integer count) {
        PeriodMember begin = periodDim.getDimMemberById(beginPeriodId, PeriodMember.class);
        if (begin == null || count == null) {
            return new ArrayList<>();
        }
        // Earlier periods are those from PeriodHelper for the begin period that start strictly
        // before it.
        List<PeriodMember> before = PeriodHelper.getPeriodListByPointMember(system, beginPeriodId).stream()
                .filter(member -> member.getStartDate().before(begin.getStartDate())).collect(Collectors.toList());
        // Keeps the last count entries in the helper's order: with ten earlier periods and count
        // 3, positions 7 to 9; with only two, both; with count 0, none.
        return new ArrayList<>(before.subList(Math.max(0, before.size() - count), before.size()));
    }

    /** 分析模板中该维度的成员范围，未限定时为空 */
    private List<Long> scope(AnalyseTplTemplateDTO templateDTO, Dimension dimension) {
        // The first template dimension entry for this dimension with a non-empty range is copied
        // into a new ArrayList, so callers can add to it without touching the template; otherwise
        // a new empty list is returned.
        return templateDTO.getAllTemplateDim().stream().filter(dim -> Objects.equals(dim.getDimensionId(), dimension.getId()))
                .map(AnalyseTplTemplateDimDTO::getMemberScope).filter(EmptyUtil::isNoEmpty).findFirst()
                .map(ArrayList::new).orElseGet(ArrayList::new);
    }
}

/*
 * Builds the figures of a forecast analysis report and answers drill-down queries from a selected
 * cell. generateReport makes one Scope from the query and template and pours forecast, simulated
 * bill, prediction-record, history and opening-balance amounts into a map keyed by
 * DimensionInfoBean. It then hands that map to ReportCalculateServiceImpl and scales the results
 * by the amount unit. The three query methods instead build a Scope per selected cell and use its
 * matches and latestBalances to find the source records behind it. Scope holds all shared state:
 * org and currency sets, periods, metric ids, optional dimension fields, cached rates and
 * warnings.
 */
package kd.tmc.cff.business.service.analysereport.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportLinkQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.service.formula.impl.ReportCalculateServiceImpl;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测分析报表的取数：所选组织及其下级、预测币种与预测期间内的收支预测底稿（加业务模拟单据，启用的智能预测记录
 * 替换其覆盖的预测额度）、历史收支明细（实际额度）、存量资金余额（当前及历史期间的期初额度），按汇率表折算为报告币，
 * 再按预测模型计算汇总项、公式项与期初期末项，最后按金额单位换算。每个数以一组维度成员为键：组织为所选组织、币别为
 * 报告币，另有预测项目、期间、度量，及方案行列分区中的往来单位、结算方式、自定义维度
 */
public class AnalyseReportQueryServiceImpl {

    /**
     * Key under which every cell keeps its amount in the inner maps passed to the calculation
     * service and read back afterwards.
     */
    private static final String VALUE = "value";

    public AnalyseReportDTO generateReport(AnalyseReportQueryDTO query, FundPlanSystem system, PredictionModelDTO model,
                                           AnalyseTplTemplateDTO template) {
        Scope scope = new Scope(query, system, model, template);
        Map<DimensionInfoBean, BigDecimal> data = new HashMap<>();
        // Each metric id is the first template metric of that type. A missing type skips its whole
        // block, so a template without a forecast metric loads no forecast, bill or record data.
        Long forecastMetric = scope.metricIds.get(TemplateMetricType.FORECAST_AMT);
        Long actualMetric = scope.metricIds.get(TemplateMetricType.PRACTICAL_AMT);
        if (forecastMetric != null) {
            for (DynamicObject detail : scope.load("cff_forecast_detail", scope.ofSystem(), new QFilter("predictionmodel", "=", query.getPredictModelId()),
                    new QFilter("org", "in", scope.orgIds))) {
                for (DynamicObject row : detail.getDynamicObjectCollection("entryentity")) {
                    scope.add(data, forecastMetric, row.getLong("subject"), row.getDate("forecastdate"), row.getLong("currencymember"),
                            row.getBigDecimal("forecastamt"), row);
                }
            }
            // Simulated business bills are read only when the query names them by id, and they are
            // filtered by org source ids rather than org member ids.
            for (String bill : new String[] {"cff_biz_financebill", "cff_biz_investbill", "cff_biz_operatebill"}) {
                for (DynamicObject row : EmptyUtil.isEmpty(query.getPredictDataIds()) ? new ArrayList<DynamicObject>()
                        : scope.load(bill, new QFilter("id", "in", query.getPredictDataIds()), new QFilter("org", "in", scope.orgSourceIds))) {
                    scope.add(data, forecastMetric, row.getLong("subject"), row.getDate("bizdate"), row.getLong("currencymember"),
                            row.getBigDecimal("amount"), row);
                }
            }
            // putAll runs after the forecast detail and bills have been summed, so a
            // prediction-record total replaces, rather than adds to, any amount under exactly the
            // same key. Keys the record does not produce keep their summed forecast.
            data.putAll(predictionRecordData(scope, forecastMetric));
        }
        // History rows take the header's bizdate, so all lines of one history record fall in the
        // same period.
        if (actualMetric != null && query.isNeedQueryHistoryData()) {
            for (DynamicObject detail : scope.load("cff_history_inout_dtl", scope.ofSystem(), new QFilter("org", "in", scope.orgIds))) {
                for (DynamicObject row : detail.getDynamicObjectCollection("entry")) {
                    scope.add(data, actualMetric, row.getLong("subject"), detail.getDate("bizdate"), row.getLong("currencymember"),
                            row.getBigDecimal("amount"), row);
                }
            }
        }
        // Opening balances are merged last and are added to any forecast or actual amount already
        // under the same key.
        addOpeningBalances(scope, data);

        AnalyseReportDTO report = new AnalyseReportDTO();
        report.setPredictPeriodScope(query.getPredictPeriodScope());
        report.setWarnMessages(new ArrayList<>(scope.warnMessages));
        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap = new ConcurrentHashMap<>();
        // Wraps each total in its own concurrent map under VALUE, the shape the calculation
        // service takes.
        data.forEach((bean, value) -> dataMap.computeIfAbsent(bean, key -> new ConcurrentHashMap<>()).put(VALUE, value));
        ReportCalculateDTO calculate = new ReportCalculateDTO();
        calculate.setModelDTO(model);
        calculate.setReport(report);
        calculate.setSystem(system);
        calculate.setPeriodScope(query.getPredictPeriodScope());
        calculate.setDataMap(dataMap);
        AmountUnitEnum unit = AmountUnitEnum.get(query.getAmountUnit());
        // Without a known unit the divisor is one, so amounts are only rounded to two places.
        BigDecimal divisor = unit == null ? BigDecimal.ONE : unit.getUnit();
        // Cells whose value the calculation leaves null are dropped. The rest are divided at scale
        // 2 half-up; for example, 1234567.891 with a divisor of 10000 becomes 123.46.
        new ReportCalculateServiceImpl().calculateForMultiValue(calculate).forEach((bean, values) -> {
            if (values.get(VALUE) != null) {
                report.getReportDataList().add(new ReportDataDTO(bean, values.get(VALUE).divide(divisor, 2, RoundingMode.HALF_UP)));
            }
        });
        return report;
    }

    /** 启用的智能预测记录中的预测行，替换同一组维度成员下的预测额度 */
    private Map<DimensionInfoBean, BigDecimal> predictionRecordData(Scope scope, Long forecastMetric) {
        Map<DimensionInfoBean, BigDecimal> recordData = new HashMap<>();
        AnalyseReportQueryDTO query = scope.query;
        // Returns an empty map, leaving forecast figures unchanged, when no record is chosen or
        // the record switch is off.
        if (query.getPredictionRecordId() == null || !query.isPredictionRecordEnable()) {
            return recordData;
        }
        for (DynamicObject record : scope.load("cff_predictionrecord", scope.ofSystem(), new QFilter("id", "=", query.getPredictionRecordId()),
                new QFilter("org", "in", scope.orgIds))) {
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                // Only rows flagged as predicted are taken, so other rows of the record never
                // override forecast amounts.
                if (row.getBoolean("ispredict")) {
                    scope.add(recordData, forecastMetric, row.getLong("subject"), row.getDate("bizdate"), row.getLong("currencymember"),
                            row.getBigDecimal("amount"), row);
                }
            }
        }
        return recordData;
    }

    /**
     * 期初余额项目在当前及历史期间的期初额度：期间开始前最近一天的存量资金余额（每个组织、币别、账户取最近的一条），
     * 预测额度与实际额度相同
     */
    private void addOpeningBalances(Scope scope, Map<DimensionInfoBean, BigDecimal> data) {
        // Without any period-begin-position item in the model, no balance is loaded at all.
        Set<Long> openingSubjects = scope.model.getSubjectIds(type -> type == PredictionInputTypeEnum.PERIOD_BEGIN_POSITION);
        if (openingSubjects.isEmpty()) {
            return;
        }
        // Balances are loaded once for all periods and filtered only by org source id; currency
        // and date are applied per period below.
        List<DynamicObject> balances = scope.load("cff_stockbalance", new QFilter("org", "in", scope.orgSourceIds));
        for (PeriodMember period : scope.periods) {
            // Periods starting after today get no opening balance; a period that started today or
            // earlier still does.
            if (period.getStartDate().after(DateUtils.getCurrentDate())) {
                continue;
            }
            for (DynamicObject balance : latestBalances(balances, period.getStartDate())) {
                // The same balance goes under every typed metric of the template, not only
                // forecast and actual, and under every opening item. It carries no optional
                // dimension members because row is null.
                for (Long metricId : scope.metricIds.values()) {
                    for (Long subjectId : openingSubjects) {
                        scope.add(data, metricId, subjectId, period.getStartDate(), scope.currencyMemberBySource.get(balance.getLong("currency")),
                                balance.getBigDecimal("balance"), null);
                    }
                }
            }
        }
    }

    /** 日期前（不含当天）每个组织、币别、账户最近的一条余额 */
    private static Collection<DynamicObject> latestBalances(List<DynamicObject> balances, Date before) {
        // Sorting by end date before the puts makes the latest balance win for each
        // org|currency|account key. For example, two balances of one account ending 8 and 2 days
        // before the period start leave only the one ending 2 days before. A balance ending on the
        // start day itself is excluded by before.
        Map<String, DynamicObject> latest = new LinkedHashMap<>();
        balances.stream().filter(balance -> balance.getDate("enddate").before(before))
                .sorted(Comparator.comparing(balance -> balance.getDate("enddate")))
                .forEach(balance -> latest.put(balance.getLong("org") + "|" + balance.getLong("currency") + "|" + balance.getString("bankaccount"), balance));
        return latest.values();
    }

    /** 选中单元格（预测额度）对应的收支预测底稿 */
    public List<Long> queryForecastDetailIds(AnalyseReportLinkQueryDTO link, FundPlanSystem system, PredictionModelDTO model) {
        // A set, so that a detail matched by several selected cells is returned once, in
        // first-match order.
        Set<Long> ids = new LinkedHashSet<>();
        for (DimensionInfoBean bean : link.getDimensionInfoBeans()) {
            Scope scope = new Scope(link, system, model, bean);
            // Cells whose metric is not the forecast metric are skipped. This scope's metric ids
            // come from the whole metric dimension, not from a template.
            if (!Objects.equals(scope.metricIds.get(TemplateMetricType.FORECAST_AMT), scope.member(DimensionType.METRIC, bean))) {
                continue;
            }
            Long subjectId = scope.member(DimensionType.SUBJECTS, bean);
            for (DynamicObject detail : scope.load("cff_forecast_detail", scope.ofSystem(), new QFilter("predictionmodel", "=", link.getPredictModelId()),
                    new QFilter("org", "in", scope.orgIds))) {
                // A detail qualifies when any single entry row matches the cell's item, period,
                // currency and optional dimension members.
                if (detail.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> Objects.equals(subjectId, row.getLong("subject"))
                        && scope.matches(bean, row.getDate("forecastdate"), row.getLong("currencymember"), row))) {
                    ids.add(detail.getLong("id"));
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /** 选中单元格所在期间、预测项目覆盖的智能预测记录，没有时为 null */
    public Long queryPredictionRecordId(AnalyseReportLinkQueryDTO link, FundPlanSystem system, PredictionModelDTO model) {
        // A disabled or absent record gives null before any query runs.
        if (link.getPredictionRecordId() == null || !link.isPredictionRecordEnable()) {
            return null;
        }
        for (DimensionInfoBean bean : link.getDimensionInfoBeans()) {
            Scope scope = new Scope(link, system, model, bean);
            Long subjectId = scope.member(DimensionType.SUBJECTS, bean);
            // This load has no org filter. The first cell with a matching predicted row returns
            // the configured record id itself.
            for (DynamicObject record : scope.load("cff_predictionrecord", scope.ofSystem(), new QFilter("id", "=", link.getPredictionRecordId()))) {
                if (record.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> row.getBoolean("ispredict")
                        && Objects.equals(subjectId, row.getLong("subject")) && scope.matches(bean, row.getDate("bizdate"), row.getLong("currencymember"), row))) {
                    return link.getPredictionRecordId();
                }
            }
        }
        return null;
    }

    /** 选中的期初额度单元格取数用的存量资金余额；不是当前或历史期间的期初余额项目时为空 */
    public List<Long> queryStockBalanceIds(AnalyseReportLinkQueryDTO link, FundPlanSystem system, PredictionModelDTO model) {
        Set<Long> ids = new LinkedHashSet<>();
        // The period-begin items are fixed by the model, so they are read once for all cells.
        Set<Long> openingSubjects = model.getSubjectIds(type -> type == PredictionInputTypeEnum.PERIOD_BEGIN_POSITION);
        for (DimensionInfoBean bean : link.getDimensionInfoBeans()) {
            Scope scope = new Scope(link, system, model, bean);
            // A link scope holds at most the cell's one period. Cells with no period, a future
            // period or a non-opening item yield nothing.
            PeriodMember period = scope.periods.isEmpty() ? null : scope.periods.get(0);
            if (period == null || period.getStartDate().after(DateUtils.getCurrentDate())
                    || !openingSubjects.contains(scope.member(DimensionType.SUBJECTS, bean))) {
                continue;
            }
            // Same selection as addOpeningBalances: the latest balance per org, currency and
            // account before the period start, kept only when its currency is in scope. The cell's
            // metric is not checked.
            latestBalances(scope.load("cff_stockbalance", new QFilter("org", "in", scope.orgSourceIds)), period.getStartDate()).stream()
                    .filter(balance -> scope.currencyMemberBySource.containsKey(balance.getLong("currency")))
                    .forEach(balance -> ids.add(balance.getLong("id")));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 取数范围：组织及其启用的下级、预测币种（未选时为预测模型的币种，再无则全部启用币种）、预测期间、度量，以及报告币折算
     */
    private static class Scope {

        private final AnalyseReportQueryDTO query;
        private final FundPlanSystem system;
        private final PredictionModelDTO model;
        private final Long systemId;
        /**
         * Org dimension member ids, used to filter forecast, history and prediction-record data.
         */
        private final Set<Long> orgIds = new LinkedHashSet<>();
        /**
         * Source ids of the same orgs, used to filter simulated bills and stock balances.
         */
        private final Set<Long> orgSourceIds = new LinkedHashSet<>();
        /** 币别基础资料 id -> 范围内的币别成员 id */
        private final Map<Long, Long> currencyMemberBySource = new HashMap<>();
        /**
         * Currency members in scope, by member id; add and matches ignore any amount whose
         * currency is not a key here.
         */
        private final Map<Long, DimMember> currencyMembers = new HashMap<>();
        private final List<PeriodMember> periods = new ArrayList<>();
        /**
         * One metric member id per template metric type, the first one met in the metric
         * dimension.
         */
        private final Map<TemplateMetricType, Long> metricIds = new LinkedHashMap<>();
        /** 放进数的键里的可选维度 -> 底稿分录上的字段 */
        private final Map<Long, String> optionDimFields = new LinkedHashMap<>();
        /**
         * Rate cache per currency member id. Only non-null rates stay in it, since computeIfAbsent
         * stores nothing for a null result.
         */
        private final Map<Long, BigDecimal> rates = new HashMap<>();
        /**
         * A set, so a missing rate that is looked up again for each amount still yields one
         * warning.
         */
        private final Set<String> warnMessages = new LinkedHashSet<>();
        private DimMember reportCurrency;
        private DynamicObject rateTable;

        /**
         * Report scope. The report currency is looked up in the whole currency dimension when it
         * is not one of the forecast currencies.
         */
        Scope(AnalyseReportQueryDTO query, FundPlanSystem system, PredictionModelDTO model, AnalyseTplTemplateDTO template) {
            this.query = query;
            this.system = system;
            this.model = model;
            this.systemId = system.getId();
            org(query.getPredictOrgId());
            currencies(query.getPredictCurrencyId());
            reportCurrency = currencyMembers.get(query.getReportCurrencyId());
            if (reportCurrency == null) {
                reportCurrency = dimension(DimensionType.CURRENCY).getDimMemberById(query.getReportCurrencyId());
            }
            rateTable = query.getExrateTable() == null ? null : BusinessDataServiceHelper.loadSingle(query.getExrateTable(), "bd_exratetable");
            Dimension periodDim = dimension(DimensionType.PERIOD);
            // Periods keep the query's order. Ids not found in the period dimension are dropped,
            // and add ignores any date outside the kept periods.
            for (Long periodId : query.getPredictPeriodScope()) {
                PeriodMember period = periodDim.getDimMemberById(periodId, PeriodMember.class);
                if (period != null) {
                    periods.add(period);
                }
            }
            Set<Long> templateMetrics = new LinkedHashSet<>(template.getMetricIdList());
            for (MetricMember metric : dimension(DimensionType.METRIC).getAllDimMemberList(MetricMember.class)) {
                if (templateMetrics.contains(metric.getId()) && metric.getTemplateMetricType() != null) {
                    metricIds.putIfAbsent(metric.getTemplateMetricType(), metric.getId());
                }
            }
            // Only row and column layout dimensions become optional key dimensions; page
            // dimensions do not split amounts.
            List<AnalyseTplTemplateDimDTO> layoutDims = new ArrayList<>(template.getRowDimList());
            layoutDims.addAll(template.getColDimList());
            optionDims(layoutDims.stream().map(AnalyseTplTemplateDimDTO::getDimensionId).collect(Collectors.toSet()));
        }

        /** 联查一个单元格：其组织、期间、度量与可选维度 */
        Scope(AnalyseReportLinkQueryDTO link, FundPlanSystem system, PredictionModelDTO model, DimensionInfoBean bean) {
            // Link scopes leave query null. add and rate read it, so they are only used with
            // report scopes, while the link methods use load, member and matches.
            this.query = null;
            this.system = system;
            this.model = model;
            this.systemId = system.getId();
            Long orgId = member(DimensionType.ORG, bean);
            // The cell's own org wins; the query's org is used when the cell has none.
            org(orgId != null ? orgId : link.getPredictOrgId());
            currencies(link.getPredictCurrencyId());
            PeriodMember period = dimension(DimensionType.PERIOD).getDimMemberById(member(DimensionType.PERIOD, bean), PeriodMember.class);
            if (period != null) {
                periods.add(period);
            }
            for (MetricMember metric : dimension(DimensionType.METRIC).getAllDimMemberList(MetricMember.class)) {
                if (metric.getTemplateMetricType() != null) {
                    metricIds.putIfAbsent(metric.getTemplateMetricType(), metric.getId());
                }
            }
            // Optional dimensions are taken from the cell's own dimension keys, so every dimension
            // that matches compares is a dimension of the cell.
            optionDims(bean.getDimValueMap().keySet());
        }

        private Dimension dimension(DimensionType type) {
            return system.getMainDimensionByDimType(type);
        }

        Long member(DimensionType type, DimensionInfoBean bean) {
            Dimension dimension = dimension(type);
            // Returns null when the system has no main dimension of that type or the cell has no
            // member for it; members are numeric and read as long.
            Object member = dimension == null ? null : bean.getMemberByDimensionId(dimension.getId());
            return member == null ? null : ((Number) member).longValue();
        }

        private void org(Long orgId) {
            DimMember org = dimension(DimensionType.ORG).getDimMemberById(orgId);
            if (org == null) {
                return;
            }
            // Disabled child orgs are dropped, but the selected org itself is kept first even when
            // disabled. An unknown org leaves both id sets empty.
            List<DimMember> orgs = new ArrayList<>(org.getAllChildMember());
            orgs.removeIf(child -> !child.isEnable());
            orgs.add(0, org);
            orgs.forEach(member -> {
                orgIds.add(member.getId());
                orgSourceIds.add(member.getSourceId());
            });
        }

        private void currencies(List<Long> predictCurrencyIds) {
            // Falls back to the model's currency member scope when the query selects no currency.
            Collection<Long> scope = predictCurrencyIds;
            if (EmptyUtil.isEmpty(scope)) {
                scope = model.getMemberScopeByDimNumber(CffDimensionEnum.CURRENCY.getNumber());
            }
            for (DimMember currency : dimension(DimensionType.CURRENCY).getDimMembersInScope(scope)) {
                currencyMembers.put(currency.getId(), currency);
                // The reverse map lets balances, which carry a currency source id, be placed under
                // a member id.
                currencyMemberBySource.put(currency.getSourceId(), currency.getId());
            }
        }

        private void optionDims(Collection<Long> dimIds) {
            Map<Long, Integer> customSeq = CustomDimSeqHelper.loadCustomDimSeqMap(systemId);
            // Iterates the system's main dimensions, so optional fields keep that order.
            // Dimensions other than custom ones with a sequence, company and settlement type get
            // no field and never split amounts.
            for (Dimension dimension : system.getMainDimList()) {
                if (!dimIds.contains(dimension.getId())) {
                    continue;
                }
                if (dimension.getDimType() == DimensionType.CUSTOM && customSeq.containsKey(dimension.getId())) {
                    // The custom dimension's sequence number picks its custom field name on the
                    // forecast detail entry.
                    optionDimFields.put(dimension.getId(), CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(customSeq.get(dimension.getId())));
                } else if (dimension.getDimType() == DimensionType.COMPANY) {
                    optionDimFields.put(dimension.getId(), "company");
                } else if (dimension.getDimType() == DimensionType.SETTLEMENT_TYPE) {
                    optionDimFields.put(dimension.getId(), "settlement");
                }
            }
        }

        List<DynamicObject> load(String entity, QFilter... filters) {
            return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, filters).values());
        }

        /** 体系下的数据 */
        QFilter ofSystem() {
            return new QFilter("bodysys", "=", systemId);
        }

        private PeriodMember periodOf(Date date) {
            // The first period in scope whose range holds the date; a null date gives null.
            return date == null ? null : periods.stream()
                    .filter(period -> DateRangeUtils.inRange(period.getStartDate(), period.getEndDate(), date)).findFirst().orElse(null);
        }

        /** 币别成员到报告币的汇率：汇率表中折算日期前最近生效的一条，也可用反向汇率；找不到时为 null */
        private BigDecimal rate(Long currencyId) {
            return rates.computeIfAbsent(currencyId, id -> {
                DimMember currency = currencyMembers.get(id);
                if (currency == null || reportCurrency == null) {
                    return null;
                }
                // A currency with the same source as the report currency converts one to one
                // without consulting the rate table.
                if (Objects.equals(currency.getSourceId(), reportCurrency.getSourceId())) {
                    return BigDecimal.ONE;
                }
                // Rates are taken as of the query's exchange-rate date, or today when none is
                // given.
                Date date = query.getExchangeRateDate() != null ? query.getExchangeRateDate() : DateUtils.getCurrentDate();
                // Picks the latest row effective on or before that date that is quoted in either
                // direction between the two currencies. A missing rate table counts as no rate.
                DynamicObject rate = rateTable == null ? null : rateTable.getDynamicObjectCollection("rates").stream()
                        .filter(row -> !row.getDate("effectdate").after(date))
                        .filter(row -> row.getLong("orgcur") == currency.getSourceId() && row.getLong("cur") == reportCurrency.getSourceId()
                                || row.getLong("cur") == currency.getSourceId() && row.getLong("orgcur") == reportCurrency.getSourceId())
                        .max(Comparator.comparing(row -> row.getDate("effectdate"))).orElse(null);
                if (rate == null) {
                    warnMessages.add(String.format(ResManager.loadKDString("汇率表中没有“%1$s”折算为“%2$s”的汇率，其金额未计入报表。",
                            "AnalyseReportQueryServiceImpl_0", "tmc-cff-business"), currency.getName(), reportCurrency.getName()));
                    return null;
                }
                BigDecimal excval = rate.getBigDecimal("excval");
                // A row quoted from this currency uses excval directly; a reverse row is inverted
                // at ten decimals, so excval 8 gives 0.1250000000.
                return rate.getLong("orgcur") == currency.getSourceId() ? excval : BigDecimal.ONE.divide(excval, 10, RoundingMode.HALF_UP);
            });
        }

        /** 一笔金额折算为报告币，计入其所在期间、预测项目、度量与可选维度成员下 */
        void add(Map<DimensionInfoBean, BigDecimal> data, Long metricId, Long subjectId, Date date, Long currencyId, BigDecimal amount,
                 DynamicObject row) {
            // Skips amounts outside every period, with no amount, with a null or zero item id, or
            // in an unscoped currency. An unconvertible currency is skipped after its warning.
            PeriodMember period = periodOf(date);
            if (period == null || amount == null || subjectId == null || subjectId == 0L || !currencyMembers.containsKey(currencyId)) {
                return;
            }
            BigDecimal rate = rate(currencyId);
            if (rate == null) {
                return;
            }
            // Org and currency are fixed to the selected org and the report currency, so amounts
            // of child orgs and of all forecast currencies roll up into one key.
            DimensionInfoBean bean = new DimensionInfoBean()
                    .addDimensionInfo(dimension(DimensionType.ORG).getId(), query.getPredictOrgId())
                    .addDimensionInfo(dimension(DimensionType.CURRENCY).getId(), query.getReportCurrencyId())
                    .addDimensionInfo(dimension(DimensionType.SUBJECTS).getId(), subjectId)
                    .addDimensionInfo(dimension(DimensionType.PERIOD).getId(), period.getId())
                    .addDimensionInfo(dimension(DimensionType.METRIC).getId(), metricId);
            optionDimFields.forEach((dimId, field) -> {
                // A null row, a row without the field or a zero member adds no member for that
                // dimension, so such amounts share the key without it.
                long member = row == null || row.getDynamicObjectType().getProperty(field) == null ? 0L : row.getLong(field);
                if (member != 0L) {
                    bean.addDimensionInfo(dimId, member);
                }
            });
            // Converted amounts with equal keys are summed; for example, 100 at rate 0.125 adds
            // 12.5 to what is already there.
            data.merge(bean, amount.multiply(rate), BigDecimal::add);
        }

        /** 一行底稿是否落在单元格的期间、币种与可选维度成员内 */
        boolean matches(DimensionInfoBean cell, Date date, Long currencyId, DynamicObject row) {
            // Each optional dimension's cell member must equal the row's field value exactly. A
            // cell with no optional dimensions matches on period and currency alone.
            return periodOf(date) != null && currencyMembers.containsKey(currencyId) && optionDimFields.entrySet().stream()
                    .allMatch(field -> Objects.equals(((Number) cell.getMemberByDimensionId(field.getKey())).longValue(), row.getLong(field.getValue())));
        }
    }
}

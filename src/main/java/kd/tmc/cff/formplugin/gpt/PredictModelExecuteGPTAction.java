/*
 * Runs a forecast for each subject through a small forecasting-model service, on behalf of the
 * fund-forecast analysis page, and hands the results back in the action's parameter map.
 * invokeAction first reads the query DTO, the fund plan system, and the template and predict
 * setting cached by the analysis page. It then loads historical detail rows and groups them into
 * one series per dimension combination without the period. For each series it picks a parameter
 * entry and algorithm, builds a gap-filled time series, submits a task, polls its status, fetches
 * the result and formats one row. A failing subject is logged and skipped; an error is reported
 * only when no subject yields a row.
 */
package kd.tmc.cff.formplugin.gpt;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.period.ReportPeriodType;
import kd.tmc.cff.business.dto.predict.PredictDetailDTO;
import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictResultDataDTO;
import kd.tmc.cff.business.dto.predict.PredictResultRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResultResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingParamEntryDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;
import kd.tmc.cff.business.dto.predict.TimeSeriesDataDTO;
import kd.tmc.cff.business.helper.PeriodHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.service.historyinout.HistoryInOutDetailQueryService;
import kd.tmc.cff.business.service.historyinout.impl.HistoryInOutDetailQueryServiceImpl;
import kd.tmc.cff.business.service.trainmodel.TrainModelService;
import kd.tmc.cff.business.service.trainmodel.impl.TrainModelServiceImpl;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.PredictAlgoEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.GlobalIdUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 智能预测，进行小模型预测计算
 */
public class PredictModelExecuteGPTAction implements IGPTAction {

    /**
     * Shared by every method; all messages carry the same bracketed prefix so one subject's
     * submit, poll and result steps can be followed in the log by taskId and subject.
     */
    private static final Log logger = LogFactory.getLog(PredictModelExecuteGPTAction.class);

    /** 轮询快速阶段持续时间（毫秒） */
    private static final long POLL_FAST_PHASE_MS = 2_000L;
    /** 轮询快速阶段间隔（毫秒） */
    private static final long POLL_FAST_INTERVAL_MS = 200L;
    /** 轮询退避阶段初始间隔（毫秒） */
    private static final long POLL_BACKOFF_INITIAL_MS = 2_000L;
    /** 轮询退避阶段最大间隔（毫秒） */
    private static final long POLL_BACKOFF_MAX_MS = 20_000L;
    /** 轮询超时时间（毫秒） */
    private static final long POLL_TIMEOUT_MS = 180_000L;

    /**
     * Reads the keys queryDTO and analysePageId from the incoming map. It writes opSuccess, and
     * then either errorMsg or predictModelRes, into that same map and returns it, so the caller
     * sees its own map mutated.
     */
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        String queryDTO = map.get("queryDTO");
        // The query DTO arrives as a JSON string; a missing key or unparsable text leaves the DTO
        // null, and the assertion below reports the localized message.
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTO, AnalyseReportQueryDTO.class);
        CffAssertUtil.isNotNull(analyseReportQueryDTO, ResManager.loadKDString("资金预测分析看板参数为空，请检查。", "PredictDataQueryGPTAction_0", "tmc-cff-formplugin", new Object[0]));

        // The system supplies the report types, main dimensions and period members that every
        // later lookup depends on.
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictDataQueryGPTAction_1", "tmc-cff-formplugin", new Object[0]));

        // 获取分析方案与预测设置
        String pageId = map.get("analysePageId");
        // The analysis page must already have cached the compressed template and predict setting
        // under its page id. This action only reads them, so calling it before that page has
        // filled its cache fails the assertions below.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        AnalyseTplTemplateDTO templateDTO = CffSerializeUtil.deCompress(pageCache.get("templateDTO"), AnalyseTplTemplateDTO.class);
        CffAssertUtil.isNotNull(templateDTO, ResManager.loadKDString("分析方案不存在，请检查。", "PredictDataQueryGPTAction_2", "tmc-cff-formplugin", new Object[0]));

        PredictSettingDTO predictSettingDTO = CffSerializeUtil.deCompress(pageCache.get("predictSetting"), PredictSettingDTO.class);
        CffAssertUtil.isNotNull(predictSettingDTO, ResManager.loadKDString("体系下未配置智能预测方案设置，请检查。", "PredictDataQueryGPTAction_3", "tmc-cff-formplugin", new Object[0]));

        // 默认标记成功
        map.put("opSuccess", "1");

        // 获取明细数据
        HistoryInOutDetailQueryService queryService = new HistoryInOutDetailQueryServiceImpl();
        // Detail rows come filtered by the predict setting and template. On failure the service's
        // warning becomes errorMsg and opSuccess is overwritten from 1 to 0 before returning.
        CffOperateResultDTO<List<ReportDataDTO>> loadResult = queryService.loadDetailDataByPredictSetting(analyseReportQueryDTO, predictSettingDTO, templateDTO);
        if (!loadResult.isSuccess()) {
            return notifyErrorMsg(loadResult.getWarnMessage(), map);
        }
        List<ReportDataDTO> reportDataDTOS = loadResult.getData();

        // Besides producing the service's period string, this asserts that the requested report
        // type exists in the system. The stream below that finds currentPeriodType therefore
        // normally succeeds, but still falls back to null.
        String periodStr = resolvePeriodStr(fundPlanSystem, analyseReportQueryDTO.getPeriodTypeId());

        // 当前编报类型的期间枚举（YEAR/HALF_YEAR/QUARTER/MONTH/YEAR_WEEK等）
        PeriodType currentPeriodType = fundPlanSystem.getReportTypeList().stream()
                .filter(rpt -> analyseReportQueryDTO.getPeriodTypeId().equals(rpt.getReportPeriodId()))
                .map(ReportPeriodType::getPeriodType)
                .findFirst().orElse(null);

        // 科目维度
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Keep-first merge functions here and in the maps below stop a duplicate member id from
        // throwing IllegalStateException in Collectors.toMap.
        Map<Long, AccountMember> subjectMemberMap = subjectDim.getAllDimMemberList(AccountMember.class)
                .stream().collect(Collectors.toMap(AccountMember::getId, Function.identity(), (v1, v2) -> v1));

        // 期间维度
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream().collect(Collectors.toMap(PeriodMember::getId, Function.identity(), (v1, v2) -> v1));

        // 最后一期（用于gap计算）
        Long currentLastPeriodId = PeriodHelper.getLastPeriodId(fundPlanSystem, analyseReportQueryDTO.getBeginPeriodId());
        // Null when the last period id is not a known period member; the gap calculation in the
        // loop then leaves gapPeriods at 0.
        PeriodMember currentLastPeriod = periodMemberMap.get(currentLastPeriodId);

        // 构建参数分录 Map：cashFlowAttr -> DTO列表
        Map<String, List<PredictSettingParamEntryDTO>> paramEntryDTOMap = predictSettingDTO.getParamEntryList()
                .stream()
                .collect(Collectors.groupingBy(PredictSettingParamEntryDTO::getCashFlowAttr));

        // 按科目（排除期间）对明细数据分组
        Map<DimensionInfoBean, List<ReportDataDTO>> groupByDimBean = reportDataDTOS.stream()
                .filter(dto -> !EmptyUtil.isEmpty((Object) dto.getDimensionInfoBean().getMemberByDimensionId(subjectDim.getId())))
                .collect(Collectors.groupingBy(k -> {
                    // The bean is copied before the period member is removed, so the row's own
                    // bean keeps its period, which buildTimeSeriesData reads later. Rows that
                    // differ only by period land in one group. HashMap grouping compares keys with
                    // DimensionInfoBean's equals and hashCode; rows without a subject member were
                    // filtered out just above.
                    DimensionInfoBean copy = k.getDimensionInfoBean().copy();
                    copy.removeDimensionInfo(periodDim.getId());
                    return copy;
                }));

        // 维度ID -> 维度对象映射，用于生成结果行的维度字段
        Map<Long, Dimension> dimIdMap = fundPlanSystem.getMainDimList().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Dimension::getId, d -> d, (a, b) -> a));

        // 结果中期间名称匹配所用的期间成员列表
        List<PeriodMember> periodListByPointMember = PeriodHelper.getPeriodListByPointMember(fundPlanSystem, analyseReportQueryDTO.getBeginPeriodId());

        // One service instance serves every subject in the loop. Subjects are processed one at a
        // time, and each can block in polling for up to the 180-second timeout.
        TrainModelService trainModelService = new TrainModelServiceImpl();
        List<Map<String, String>> resultList = new ArrayList<>(groupByDimBean.size());

        // Each entry is one series: a subject together with the other non-period members it was
        // reported under.
        for (Map.Entry<DimensionInfoBean, List<ReportDataDTO>> entry : groupByDimBean.entrySet()) {
            DimensionInfoBean dimBean = entry.getKey();
            Long subjectId = (Long) dimBean.getMemberByDimensionId(subjectDim.getId());
            AccountMember accountMember = subjectMemberMap.get(subjectId);
            // A subject id that is absent from the subject dimension's member list yields no row,
            // but does not stop the other groups.
            if (EmptyUtil.isEmpty(accountMember)) {
                logger.info("[PredictModelExecute] subjectId={} 未找到对应维度成员，跳过", subjectId);
                continue;
            }
            CashFlowAttrEnum cashFlowAttr = accountMember.getCashFlowAttr();
            if (EmptyUtil.isEmpty(cashFlowAttr)) {
                logger.info("[PredictModelExecute] subjectId={} name={} 现金流属性为空，跳过", subjectId, accountMember.getName());
                continue;
            }
            // 通过现金流属性匹配参数分录后，再通过预测项目范围过滤
            List<PredictSettingParamEntryDTO> paramEntries = paramEntryDTOMap.get(cashFlowAttr.getNumber());
            // Parameter entries are keyed by the cash flow attribute number, so a subject whose
            // attribute has no entry is skipped.
            if (EmptyUtil.isEmpty(paramEntries)) {
                logger.info("[PredictModelExecute] subjectId={} name={} cashFlowAttr={} 未匹配到参数分录，跳过",
                        subjectId, accountMember.getName(), cashFlowAttr.getNumber());
                continue;
            }
            // 在所有匹配现金流属性的分录中，查找预测项目范围为空或包含当前科目的分录
            Optional<PredictSettingParamEntryDTO> matchedEntry = paramEntries.stream()
                    .filter(dto -> EmptyUtil.isEmpty(dto.getPredictItemScope())
                            || dto.getPredictItemScope().contains(subjectId))
                    .findFirst();
            // With several entries for the same attribute, the first whose scope is empty or
            // contains this subject wins, so entry order in the setting decides ties.
            if (!matchedEntry.isPresent()) {
                logger.info("[PredictModelExecute] subjectId={} name={} 不在任何参数分录的预测项目范围内，跳过", subjectId, accountMember.getName());
                continue;
            }
            String memberName = accountMember.getName();
            // The entry stores the algorithm as a number. A number with no PredictAlgoEnum
            // constant gives an empty result and the subject is skipped rather than submitted with
            // an unknown model.
            PredictAlgoEnum predictAlgoEnum = ITypeEnum.getByNumber(matchedEntry.get().getPredictAlgo(), PredictAlgoEnum.class);
            if (EmptyUtil.isEmpty(predictAlgoEnum)) {
                logger.info("[PredictModelExecute] subjectId={} name={} 预测算法类型[{}]无效，跳过",
                        subjectId, accountMember.getName(), matchedEntry.get().getPredictAlgo());
                continue;
            }

            // 构建时间序列数据（期间空洞补空值）
            TimeSeriesDataDTO timeSeriesData = buildTimeSeriesData(entry.getValue(), periodDim, periodMemberMap, currentLastPeriod);
            // An empty period list means none of the group's rows had a period id found in
            // periodMemberMap.
            if (EmptyUtil.isEmpty(timeSeriesData.getPeriod())) {
                logger.info("[PredictModelExecute] subjectId={} name={} 无有效期间数据，跳过", subjectId, memberName);
                continue;
            }

            // 数据量检查
            int periodCount = timeSeriesData.getPeriod().size();
            // These checks only log a warning; a short series is still submitted. They apply only
            // when periodStr is month or week.
            if ("month".equals(periodStr) && periodCount < 24) {
                logger.warn("[PredictModelExecute] subjectId={} name={} 月度期间数量不足：当前{}个，建议至少24个月",
                        subjectId, memberName, periodCount);
            } else if ("week".equals(periodStr) && periodCount < 52) {
                logger.warn("[PredictModelExecute] subjectId={} name={} 周度期间数量不足：当前{}个，建议至少52周",
                        subjectId, memberName, periodCount);
            }

            // Any exception inside this block is logged and only this subject is dropped; the loop
            // continues with the next group.
            try {
                // 计算预测期数 = gapPeriods（时间序列最大期间到最后一期的空洞期数）+ 用户预测期数
                int gapPeriods = 0;
                List<String> tsPeriods = timeSeriesData.getPeriod();
                // The series is sorted ascending and gap-filled, so its last element is the latest
                // date. That date string is in the yyyyMMdd format that buildTimeSeriesData
                // produced.
                String maxPeriodDateStr = tsPeriods.get(tsPeriods.size() - 1);
                Date maxPeriodDate = DateUtils.stringToDate(maxPeriodDateStr, "yyyyMMdd");
                if (currentLastPeriod != null && currentLastPeriod.getStartDate() != null
                        && currentPeriodType != null && maxPeriodDate != null) {
                    // Counts whole periods between the series end and the last period, measured on
                    // the series' own date grid (week-end dates for weeks, the start date
                    // otherwise), inclusive. Example, monthly: series ends 20240301 and the last period starts
                    // 2024-06-01. The cursor visits Apr 1, May 1 and Jun 1 (not after, so
                    // counted), then stops at Jul 1, giving gapPeriods = 3. With predictNum 6 the
                    // request asks for 9 periods, so the forecast covers both the gap and the
                    // user's horizon.
                    Date lastPeriodDate = (currentPeriodType == PeriodType.YEAR_WEEK || currentPeriodType == PeriodType.MONTH_WEEK)
                            ? DateUtils.getMaxWeekDate(currentLastPeriod.getStartDate()) : currentLastPeriod.getStartDate();
                    Date cursor = nextPeriodDate(maxPeriodDate, currentPeriodType);
                    while (cursor != null && !cursor.after(lastPeriodDate)) {
                        gapPeriods++;
                        cursor = nextPeriodDate(cursor, currentPeriodType);
                    }
                }
                int totalForecastPeriods = gapPeriods + analyseReportQueryDTO.getPredictNum().intValue();
                logger.info("[PredictModelExecute] subjectId={} name={} 时间序列最大期间={} currentLastPeriod={} gapPeriods={} totalForecast={}",
                        subjectId, memberName, maxPeriodDateStr,
                        currentLastPeriod != null ? DateUtils.formatString(currentLastPeriod.getStartDate(), "yyyyMMdd") : "null",
                        gapPeriods, totalForecastPeriods);

                // 提交预测任务
                String taskId = GlobalIdUtil.genStringId();
                // Field names follow the service's snake_case protocol. The locally generated
                // taskId is reused for every status and result call below. The model list holds
                // exactly one model name, which is why only the first result detail is read later.
                PredictRequestDTO predictRequestDTO = new PredictRequestDTO();
                predictRequestDTO.setTask_id(taskId);
                predictRequestDTO.setModel(Collections.singletonList(predictAlgoEnum.getPredictModelName()));
                predictRequestDTO.setTime_series_data(timeSeriesData);
                predictRequestDTO.setReplace(true);
                predictRequestDTO.setMerge(false);
                // The same period string is sent both as the series frequency and as the forecast
                // period type.
                predictRequestDTO.setPeriod(periodStr);
                predictRequestDTO.setForecast_periods(totalForecastPeriods);
                predictRequestDTO.setAdd_type("mean");
                predictRequestDTO.setAddition(new ArrayList<>(0));
                predictRequestDTO.setForecast_period_type(periodStr);

                PredictResponseDTO submitResponse = trainModelService.submitPrediction(predictRequestDTO);
                // Only the presence of a task id in the response is checked; polling then uses the
                // locally generated taskId.
                if (EmptyUtil.isEmpty(submitResponse) || EmptyUtil.isEmpty(submitResponse.getTask_id())) {
                    logger.warn("[PredictModelExecute] subjectId={} name={} 提交预测任务失败，响应为空", subjectId, memberName);
                    continue;
                }

                // 科目名称，用于后续日志及结果行
                Long subjectIdForLog = (Long) dimBean.getMemberByDimensionId(subjectDim.getId());
                AccountMember accountMemberForLog = subjectMemberMap.get(subjectIdForLog);
                String subjectNameForLog = accountMemberForLog != null ? accountMemberForLog.getName() : String.valueOf(subjectIdForLog);

                // 轮询等待预测完成
                boolean success = pollUntilSuccess(trainModelService, taskId, subjectNameForLog);
                if (!success) {
                    logger.warn("[PredictModelExecute] taskId={} subject={} 执行超时或失败，跳过结果收集", taskId, subjectNameForLog);
                    continue;
                }

                PredictResultRequestDTO resultRequestDTO = new PredictResultRequestDTO();
                resultRequestDTO.setTask_id(taskId);
                // Results are fetched once, after polling has reported success.
                PredictResultResponseDTO resultResponseDTO = trainModelService.queryPredictResult(resultRequestDTO);
                if (EmptyUtil.isEmpty(resultResponseDTO) || EmptyUtil.isEmpty(resultResponseDTO.getData())) {
                    logger.warn("[PredictModelExecute] taskId={} subject={} 结果为空，跳过", taskId, subjectNameForLog);
                    continue;
                }

                PredictResultDataDTO resultData = resultResponseDTO.getData();
                // Each of these lists must be non-empty. The predicted periods drive the row's
                // length, while the amounts may be shorter and are padded with zero in
                // buildResultRow.
                List<kd.tmc.cff.business.dto.predict.PredictDetailDTO> fpreddetail = resultData.getFpreddetail();
                List<String> fpredtime = resultData.getFpredtime();
                if (EmptyUtil.isEmpty(fpreddetail) || EmptyUtil.isEmpty(fpredtime)) {
                    logger.warn("[PredictModelExecute] taskId={} subject={} 预测明细或预测期间为空，跳过", taskId, subjectNameForLog);
                    continue;
                }

                // Only the first prediction detail is used, matching the single model named in the
                // request.
                Map<String, String> resultRow = buildResultRow(subjectNameForLog, fpreddetail.get(0), fpredtime, periodListByPointMember, dimBean, dimIdMap);
                resultList.add(resultRow);
                logger.info("[PredictModelExecute] taskId={} subject={} 结果收集完成", taskId, subjectNameForLog);

            } catch (Exception e) {
                logger.error("[PredictModelExecute] subjectId={} name={} 小模型预测计算异常，跳过该科目继续执行", subjectId, memberName, e);
            }
        }

        // Reached only when every group was skipped or failed; per-subject reasons are in the log,
        // and the user gets one generic message.
        if (EmptyUtil.isEmpty(resultList)) {
            String errMsg = ResManager.loadKDString("抱歉，小模型预测异常，请检查模型服务或历史数据是否准确。",
                    "PredictModelExecuteGPTAction_0", "tmc-cff-business");
            return notifyErrorMsg(errMsg, map);
        }

        // A JSON array with one object per successfully forecast series; opSuccess stays 1 from
        // earlier.
        map.put("predictModelRes", JSON.toJSONString(resultList));
        return map;
    }

    /**
     * 根据编报类型ID解析期间字符串（用于上传给小模型 period 字段）
     *
     * @param fundPlanSystem 资金预测体系
     * @param periodTypeId   编报类型ID
     * @return 期间字符串：year/half year/season/month/week
     */
    private String resolvePeriodStr(FundPlanSystem fundPlanSystem, Long periodTypeId) {
        // Keyed by report period id with keep-first on duplicates, so the lookup below matches the
        // first configured report type with that id.
        Map<Long, ReportPeriodType> periodTypeMap = fundPlanSystem.getReportTypeList().stream()
                .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));
        ReportPeriodType reportPeriodType = periodTypeMap.get(periodTypeId);
        CffAssertUtil.isNotNull(reportPeriodType, ResManager.loadKDString("体系下未配置当前编报类型，请检查。", "PredictModelExecuteGPTAction_1", "tmc-cff-formplugin", new Object[0]));
        // Both week kinds map to week. Any other period type, TEN_DAY for example, yields an empty
        // string; that string is then sent to the service and skips the month and week size
        // warnings.
        switch (reportPeriodType.getPeriodType()) {
            case YEAR:
                return "year";
            case HALF_YEAR:
                return "half year";
            case QUARTER:
                return "season";
            case MONTH:
                return "month";
            case YEAR_WEEK:
            case MONTH_WEEK:
                return "week";
            default:
                return "";
        }
    }

    /**
     * 构建时间序列数据（每个期间聚合求和，按期间排序，相邻期间间的空洞补空值）
     *
     * @param subjectDataList  同一科目下的明细列表
     * @param periodDim        期间维度
     * @param periodMemberMap  期间成员Map（id -> PeriodMember）
     * @param currentLastPeriod 最后一期
     * @return 时间序列数据DTO（期间及金额）
     */
    private TimeSeriesDataDTO buildTimeSeriesData(List<ReportDataDTO> subjectDataList, Dimension periodDim,
            Map<Long, PeriodMember> periodMemberMap, PeriodMember currentLastPeriod) {
        // 按期间ID聚合金额，保持插入顺序（已按期间排序）
        Map<Long, BigDecimal> periodAmtMap = new LinkedHashMap<>();
        // Rows whose period id is missing or unknown are dropped before sorting, so every row that
        // reaches the comparator has a period member.
        subjectDataList.stream()
                .filter(dto -> {
                    Object periodId = dto.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId());
                    return !EmptyUtil.isEmpty(periodId) && periodMemberMap.containsKey((Long) periodId);
                })
                .sorted(Comparator.comparing(dto -> {
                    // 按期间开始日期排序，确保时序正确
                    Object periodId = dto.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId());
                    // Sorting by the member's start date makes the LinkedHashMap's insertion
                    // order, and with it the series, chronological.
                    PeriodMember pm = periodMemberMap.get((Long) periodId);
                    return pm == null ? new Date(0) : pm.getStartDate();
                }))
                .forEach(dto -> {
                    Long periodId = (Long) dto.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId());
                    // A null value counts as zero, and rows sharing a period id are summed.
                    // Example: two rows of 100 and 50 in March become one March amount of 150.
                    BigDecimal val = dto.getValue() == null ? BigDecimal.ZERO : dto.getValue();
                    // merge：相同期间ID的数据累加（合并相同的项目）
                    periodAmtMap.merge(periodId, val, BigDecimal::add);
                });

        // 将原始期间聚合数据转为有序 List，为空洞补空做准备
        List<Date> rawDateList = new ArrayList<>(periodAmtMap.size());
        List<BigDecimal> rawAmtList = new ArrayList<>(periodAmtMap.size());
        // The frequency used for gap filling is taken from the first period member met, so all
        // members are expected to share one period type.
        PeriodType currentPeriodType = null;
        for (Map.Entry<Long, BigDecimal> e : periodAmtMap.entrySet()) {
            PeriodMember pm = periodMemberMap.get(e.getKey());
            if (pm == null) {
                continue;
            }
            if (currentPeriodType == null) {
                currentPeriodType = pm.getPeriodType();
            }
            Date startDate = pm.getStartDate();
            Date periodDate;
            // Week periods are represented by the last day of their week; every other type uses
            // the first day of the start date's month. A quarter starting April 1, for example,
            // becomes April 1, so consecutive points differ by exactly one nextPeriodDate step.
            if (pm.getPeriodType() == PeriodType.YEAR_WEEK || pm.getPeriodType() == PeriodType.MONTH_WEEK) {
                // 周度：一周的最大一天作为期间时间
                periodDate = DateUtils.getMaxWeekDate(startDate);
            } else {
                // 其他类型：期间月度第1天
                periodDate = DateUtils.getMinMonthDate(startDate);
            }
            rawDateList.add(periodDate);
            rawAmtList.add(e.getValue());
        }

        List<Date> periodDateList = new ArrayList<>(rawDateList.size());
        List<BigDecimal> amtValues = new ArrayList<>(rawDateList.size());
        // Fills holes between consecutive points with null amounts. Example, monthly points Jan
        // and Apr: Jan is added; then Feb and Mar are inserted with null values, since each comes
        // before Apr; then Apr is added, giving four periods. Null marks a missing period, as
        // opposed to a real zero.
        for (int i = 0; i < rawDateList.size(); i++) {
            if (i > 0 && currentPeriodType != null) {
                // 相邻两个有数据的期间之间若有空洞，先补入空数据
                // nextPeriodDate 由上一个填充日期递推
                Date prevDate = periodDateList.get(periodDateList.size() - 1);
                // Stepping from the last filled date rather than from the raw list keeps the
                // expected dates on the same grid. A nextPeriodDate result of null, for an
                // unsupported type, ends filling for that pair.
                Date expectedNext = nextPeriodDate(prevDate, currentPeriodType);
                while (expectedNext != null && expectedNext.before(rawDateList.get(i))) {
                    periodDateList.add(expectedNext);
                    amtValues.add(null);
                    expectedNext = nextPeriodDate(expectedNext, currentPeriodType);
                }
            }
            periodDateList.add(rawDateList.get(i));
            amtValues.add(rawAmtList.get(i));
        }

        // 将日期格式化为 yyyyMMdd 字符串
        List<String> periodNames = new ArrayList<>(periodDateList.size());
        // Dates become yyyyMMdd strings, the format invokeAction parses back when computing the
        // gap.
        for (Date d : periodDateList) {
            periodNames.add(DateUtils.formatString(d, "yyyyMMdd"));
        }

        TimeSeriesDataDTO timeSeriesDataDTO = new TimeSeriesDataDTO();
        timeSeriesDataDTO.setPeriod(periodNames);
        timeSeriesDataDTO.setValue(amtValues);
        return timeSeriesDataDTO;
    }

    /**
     * 给定当前期间日期和期间枚举类型，计算下一个期间的日期
     */
    private Date nextPeriodDate(Date current, PeriodType periodType) {
        // Returning null here, and in the default branch, is what stops the gap-counting and
        // gap-filling loops for an unknown type or missing date.
        if (current == null || periodType == null) {
            return null;
        }
        // Uses the default time zone and locale. Calendar.add clamps the day of month, so Jan 31
        // plus one month becomes the last day of February; the dates used here are normally
        // first-of-month or week-end dates.
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        switch (periodType) {
            case YEAR:
                cal.add(Calendar.YEAR, 1);
                break;
            case HALF_YEAR:
                cal.add(Calendar.MONTH, 6);
                break;
            case QUARTER:
                cal.add(Calendar.MONTH, 3);
                break;
            case MONTH:
                cal.add(Calendar.MONTH, 1);
                break;
            case YEAR_WEEK:
            case MONTH_WEEK:
                cal.add(Calendar.DATE, 7);
                break;
            // TEN_DAY advances a fixed 10 days, although resolvePeriodStr gives that type no
            // period string.
            case TEN_DAY:
                cal.add(Calendar.DATE, 10);
                break;
            default:
                return null;
        }
        return cal.getTime();
    }

    /**
     * 轮询等待预测任务完成，采用两阶段策略：
     * <ul>
     *   <li>快速阶段（前 {@value #POLL_FAST_PHASE_MS}ms）：固定 {@value #POLL_FAST_INTERVAL_MS}ms 间隔</li>
     *   <li>退避阶段：指数退避（x1.5），{@value #POLL_BACKOFF_INITIAL_MS}ms 起始，
     *       上限 {@value #POLL_BACKOFF_MAX_MS}ms</li>
     * </ul>
     *
     * @param trainModelService 小模型服务
     * @param taskId            任务ID
     * @param subjectName       科目名称（用于日志）
     * @return true=执行成功，false=失败或超时
     */
    private boolean pollUntilSuccess(TrainModelService trainModelService, String taskId, String subjectName) {
        // The same status query object is reused for every check of this task.
        PredictStatusQueryDTO statusQueryDTO = new PredictStatusQueryDTO();
        statusQueryDTO.setTask_id(taskId);

        // The 180-second deadline is measured from here. The loop tests it only before sleeping,
        // so the last sleep plus check can run past it by up to one interval of at most 20
        // seconds.
        long startMs = System.currentTimeMillis();
        long deadlineMs = startMs + POLL_TIMEOUT_MS;
        long intervalMs = POLL_FAST_INTERVAL_MS;

        // 首次立即检查（任务可能已完成）
        Boolean result = checkStatus(trainModelService, statusQueryDTO, taskId, subjectName, 0);
        if (result != null) {
            return result;
        }

        while (System.currentTimeMillis() < deadlineMs) {
            long slept = sleepInterval(intervalMs, taskId, subjectName);
            // Only the sign of the returned value matters: -1 means the thread was interrupted,
            // and polling stops as a failure.
            if (slept < 0) {
                return false;
            }

            long elapsedMs = System.currentTimeMillis() - startMs;
            // Timeline: checks every 200 ms until more than 2 s have elapsed. The first check
            // after that switches the interval to 2000 ms; after that it grows by 1.5, giving
            // 3000, 4500, 6750, 10125 and 15187, then caps at 20000 ms. The fast-interval
            // comparison holds only once, because the interval never returns to 200.
            if (elapsedMs > POLL_FAST_PHASE_MS && intervalMs == POLL_FAST_INTERVAL_MS) {
                intervalMs = POLL_BACKOFF_INITIAL_MS;
            } else if (elapsedMs > POLL_FAST_PHASE_MS) {
                intervalMs = Math.min((long) (intervalMs * 1.5), POLL_BACKOFF_MAX_MS);
            }

            result = checkStatus(trainModelService, statusQueryDTO, taskId, subjectName, elapsedMs);
            if (result != null) {
                return result;
            }
        }

        logger.warn("[PredictModelExecute] taskId={} subject={} 轮询超时（{}ms），放弃等待", taskId, subjectName, POLL_TIMEOUT_MS);
        return false;
    }

    /**
     * 查询一次任务状态，返回 success 时返回 true，failed/error 或响应为空返回 false，其余状态返回 null 继续轮询
     */
    private Boolean checkStatus(TrainModelService trainModelService, PredictStatusQueryDTO statusQueryDTO,
                                String taskId, String subjectName, long elapsedMs) {
        // An empty response is treated as a terminal failure rather than retried.
        PredictResponseDTO statusResponse = trainModelService.queryPredictionStatus(statusQueryDTO);
        if (EmptyUtil.isEmpty(statusResponse)) {
            logger.warn("[PredictModelExecute] taskId={} subject={} 状态查询响应为空，终止轮询", taskId, subjectName);
            return false;
        }
        // A null status matches neither comparison and so returns null, which keeps polling until
        // the deadline.
        String status = statusResponse.getStatus();
        logger.info("[PredictModelExecute] taskId={} subject={} 当前状态={} elapsed={}ms", taskId, subjectName, status, elapsedMs);
        // Status matching ignores case, so SUCCESS, Success and success are all accepted.
        if ("success".equalsIgnoreCase(status)) {
            return true;
        }
        if ("failed".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status)) {
            logger.warn("[PredictModelExecute] taskId={} subject={} 执行失败，status={}", taskId, subjectName, status);
            return false;
        }
        // 其他中间状态，返回 null 继续轮询
        return null;
    }

    /**
     * 等待指定间隔，返回实际等待时间；中断时返回 -1
     */
    private long sleepInterval(long intervalMs, String taskId, String subjectName) {
        try {
            // Returns the requested interval, not a measured duration; the caller uses only its
            // sign.
            Thread.sleep(intervalMs);
            return intervalMs;
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up the call stack still see the
            // interruption after this method returns -1.
            Thread.currentThread().interrupt();
            logger.warn("[PredictModelExecute] taskId={} subject={} 轮询线程被中断", taskId, subjectName);
            return -1;
        }
    }

    /**
     * 构建单个科目的结果行 Map
     * <p>
     * 输出格式：
     * <ul>
     *   <li>msg={空}</li>
     *   <li>Period:amt = "期间名:金额|期间名:金额|..."</li>
     *   <li>mae/mase/rmse/mape/smape/r2 = 评估指标</li>
     *   <li>Subjects = 科目名称</li>
     *   <li>非组织/非币种/非科目/非期间/非指标维度 = 维度成员名称</li>
     * </ul>
     *
     * @param subjectName               科目名称
     * @param detail                    预测明细（含fpred金额列表与fevaluation评估指标）
     * @param fpredtime                 预测期间时间列表
     * @param periodListByPointMember   期间成员列表（用于名称匹配）
     * @param dimBean                   当前科目的维度信息（含各维度成员ID）
     * @param dimIdMap                  维度ID -> 维度对象映射
     * @return 结果行Map
     */
    private Map<String, String> buildResultRow(String subjectName, PredictDetailDTO detail,
                                               List<String> fpredtime, List<PeriodMember> periodListByPointMember,
                                               DimensionInfoBean dimBean, Map<Long, Dimension> dimIdMap) {
        // 提取预测金额列表，拼成 "期间:金额|" 格式
        List<BigDecimal> fpred = detail.getFpred();
        // One entry per predicted period. Example: three periods with amounts [100, null] give
        // label1:100|label2:0|label3:0| — a missing or null amount becomes zero, and a trailing
        // separator always follows.
        StringBuilder periodAmtBuilder = new StringBuilder();
        for (int i = 0; i < fpredtime.size(); i++) {
            BigDecimal amt = (fpred != null && i < fpred.size() && fpred.get(i) != null)
                    ? fpred.get(i) : BigDecimal.ZERO;
            String periodKey = fpredtime.get(i);
            // Each period is shown by its matching period member name, or by the raw date string
            // when nothing matches.
            String periodLabel = matchPeriodMemberName(periodKey, periodListByPointMember);
            // toPlainString keeps amounts out of exponent notation, so large or very small values
            // stay readable in the text.
            periodAmtBuilder.append(periodLabel).append(":").append(amt.toPlainString()).append("|");
        }

        // 提取评估指标
        Map<String, Object> evaluation = detail.getFevaluation();

        // Insertion order fixes the order of keys in each row: message, period amounts, the six
        // metrics, subject, then the extra dimensions.
        Map<String, String> resultRow = new java.util.LinkedHashMap<>();
        resultRow.put("msg", "");
        resultRow.put("Period:amt", periodAmtBuilder.toString());
        // A metric missing from the evaluation map, or the whole map missing, becomes an empty
        // string, so every row has all six metric keys.
        resultRow.put("mae", getEvalValue(evaluation, "mae"));
        resultRow.put("mase", getEvalValue(evaluation, "mase"));
        resultRow.put("rmse", getEvalValue(evaluation, "rmse"));
        resultRow.put("mape", getEvalValue(evaluation, "mape"));
        resultRow.put("smape", getEvalValue(evaluation, "smape"));
        resultRow.put("r2", getEvalValue(evaluation, "r2"));
        resultRow.put("Subjects", subjectName);

        // 填充非组织/非币种/非科目/非期间/非指标维度字段
        if (dimBean != null && dimIdMap != null) {
            // Each remaining dimension of the group key adds one column. The column is named by
            // the dimension number and holds the member name, or the raw member id as text when
            // the member is not found.
            List<Long> dimIds = dimBean.getDimensionIdList();
            for (Long dimId : dimIds) {
                Dimension dim = dimIdMap.get(dimId);
                if (dim == null) {
                    continue;
                }
                DimensionType dimType = dim.getDimType();
                // These dimension types are left out: the subject already has its own column, the
                // period was removed from the key, and org, currency and metric do not get a
                // column.
                if (DimensionType.ORG == dimType
                        || DimensionType.CURRENCY == dimType
                        || DimensionType.SUBJECTS == dimType
                        || DimensionType.PERIOD == dimType
                        || DimensionType.METRIC == dimType) {
                    continue;
                }
                Object memberId = dimBean.getMemberByDimensionId(dimId);
                if (EmptyUtil.isEmpty(memberId)) {
                    continue;
                }
                // 维度成员ID -> 成员
                DimMember dimMember = dim.getDimMemberById((Long) memberId);
                String memberName = dimMember != null ? dimMember.getName() : String.valueOf(memberId);
                resultRow.put(dim.getNumber(), memberName);
            }
        }

        return resultRow;
    }

    /**
     * 将预测日期（yyyy-MM-dd）对应到期间成员名称
     *
     * @param dateStr           预测日期字符串
     * @param periodMembers     期间成员列表
     * @return 期间成员名称，未匹配到则返回原日期字符串
     */
    private String matchPeriodMemberName(String dateStr, List<PeriodMember> periodMembers) {
        // An empty member list or empty date returns the input unchanged, so the row still shows
        // something readable.
        if (EmptyUtil.isEmpty(periodMembers) || EmptyUtil.isEmpty(dateStr)) {
            return dateStr;
        }
        // Predicted dates are parsed as yyyy-MM-dd. When parsing yields null, the raw string is
        // returned.
        Date targetDate = DateUtils.stringToDate(dateStr, "yyyy-MM-dd");
        if (targetDate == null) {
            return dateStr;
        }
        for (PeriodMember pm : periodMembers) {
            Date start = pm.getStartDate();
            Date end = pm.getEndDate();
            // Both range ends are inclusive, and the first member that matches wins. Example:
            // 2024-07-15 matches a member running 2024-07-01 to 2024-07-31 and returns that
            // member's name.
            if (start != null && end != null && !targetDate.before(start) && !targetDate.after(end)) {
                return pm.getName();
            }
        }
        return dateStr;
    }

    /**
     * 安全获取评估指标值
     */
    private String getEvalValue(Map<String, Object> evaluation, String key) {
        // Missing keys and null values give an empty string; any other value is rendered with its
        // toString.
        if (evaluation == null || evaluation.get(key) == null) {
            return "";
        }
        return evaluation.get(key).toString();
    }

    /**
     * 通知用户错误信息
     */
    private Map<String, String> notifyErrorMsg(String errorMsg, Map<String, String> map) {
        // Overwrites the opSuccess value of 1 set earlier and returns the same map, so callers can
        // return its result directly and stop processing.
        map.put("errorMsg", errorMsg);
        map.put("opSuccess", "0");
        return map;
    }
}

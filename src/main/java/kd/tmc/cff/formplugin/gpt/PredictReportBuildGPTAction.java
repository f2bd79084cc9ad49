/*
 * Builds the prediction report shown after a GPT or prediction-model run, replacing
 * management-report amounts with predicted ones and returning the merged report as JSON under
 * "report". invokeAction reads the query DTO and analysis page id from dataMap, loads the fund
 * plan system and prediction model, and reads the predict setting and analysis template from that
 * page's cache. getGptDataStorageDTO must run first: it turns the raw result rows into keyed
 * report data. fillAndUpdateGptReport then queries the report and aligns the GPT list to its rows.
 * The merged rows are recalculated through buildReportCalculateDTO, cached under "reportData" and
 * shown without subjects below level 2.
 */
package kd.tmc.cff.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.SessionManager;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingParamEntryDTO;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportQueryServiceImpl;
import kd.tmc.cff.business.service.formula.impl.ReportCalculateServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.business.utils.DateRangeUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.PredictAlgoEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps no fields; all working state lives in locals of one invocation and in the analysis page's
 * cache.
 */
public class PredictReportBuildGPTAction implements IGPTAction {
    /**
     * Returns the same dataMap it receives, with "report" added, or with nothing added when no
     * report row has a subject member.
     */
    @Override
    public Map<String, String> invokeAction(String actionId, Map<String, String> dataMap) {
        // 1.获取前端一些传递值

        String queryDtoJson = dataMap.get("queryDTO");
        // This instance is later changed in place by fillAndUpdateGptReport, so
        // buildReportCalculateDTO sees the reset query settings, not the ones sent by the page.
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDtoJson, AnalyseReportQueryDTO.class);
        // 获取资金计划体系，不存在则提示
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictParamPrepareGPTAction_0", "tmc-cff-formplugin", new Object[0]));
        // 获取预测模型
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(analyseReportQueryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictReportBuildGPTAction_0", "tmc-cff-formplugin", new Object[0]));

        // 获取预测方案设置
        Object analysePageId = dataMap.get("analysePageId");
        // The analysis page's cache supplies the compressed predict setting and template, and
        // later receives the merged rows under "reportData"; analysePageId has to be present in
        // dataMap.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(analysePageId.toString());
        PredictSettingDTO predictSettingDTO = CffSerializeUtil.deCompress(pageCache.get("predictSetting"), PredictSettingDTO.class);
        CffAssertUtil.isNotNull(predictSettingDTO, ResManager.loadKDString("体系下未配置智能预测方案设置，请检查。", "PredictDataQueryGPTAction_3", "tmc-cff-formplugin", new Object[0]));
        // 获取分析方案
        AnalyseTplTemplateDTO templateDTO = CffSerializeUtil.deCompress(pageCache.get("templateDTO"), AnalyseTplTemplateDTO.class);
        CffAssertUtil.isNotNull(templateDTO, ResManager.loadKDString("分析方案不存在，请检查。", "PredictDataQueryGPTAction_2", "tmc-cff-formplugin", new Object[0]));
        // 预测配置策略信息
        Map<String, List<PredictSettingParamEntryDTO>> paramEntryDTOMap = predictSettingDTO.getParamEntryList().stream()
                .collect(Collectors.groupingBy(PredictSettingParamEntryDTO::getCashFlowAttr));

        /* 2.基于管报数据生成一版GPT回来的数据, 以及补全管报没有的数据*/
        GPTDataStorageDTO gptDataStorageDTO = getGptDataStorageDTO(fundPlanSystem, dataMap, analyseReportQueryDTO);
        // 查询管报数据，补全GPT数据后更新到DTO中
        fillAndUpdateGptReport(analyseReportQueryDTO, fundPlanSystem, predictionModelDTO, templateDTO, gptDataStorageDTO);
        // 3.遍历所有原始管报的数据，替换为GPT后的值，并封装GPT相关信息
        // 获取科目维度
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // 报表数据-原始管报数据
        List<ReportDataDTO> sourceReportData = gptDataStorageDTO.getSourceReportDataList();
        // GPT数据数据
        List<GPTReportDataDTO> gptList = gptDataStorageDTO.getGptReportDataList();
        // GPT数据-维度信息Map 方便依据DimensionInfoBean获取信息
        Map<DimensionInfoBean, GPTReportDataDTO> gptMap = gptList.stream().collect(Collectors.toMap(i -> i.getDataDTO().getDimensionInfoBean(), i->i, (a, b) ->a));
        // GPT数据-GPT的补充信息 mae、rmse等信息
        Map<DimensionInfoBean, Map<String, String>> gptAppendDataMap = gptDataStorageDTO.getGptDimensionInfoMap();
        // 所有类型的科目
        Map<Long, AccountMember> accountIdMap = subjectDim.getAllDimMemberList(AccountMember.class)
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1,v2) ->v1));
        // Filled from the source report rows, not from gptMap, so its size hint is only an
        // estimate.
        List<GPTReportDataDTO> resultList = new ArrayList<>(gptMap.size());
        // Walks the filtered management-report rows; fillAndUpdateGptReport made gptList
        // one-to-one with them, so gptMap normally finds a GPT entry for each.
        for (ReportDataDTO reportData : sourceReportData) {
            // The wrapper keeps the original management amount as sourceValue, so replaceValue can
            // fall back to it when no GPT value exists.
            GPTReportDataDTO gptReportDTO = new GPTReportDataDTO(reportData);
            gptReportDTO.setSourceValue(reportData.getValue());
            gptReportDTO.setReplaceValue(reportData.getValue());
            // 预测算法
            PredictAlgoEnum predictAlgoEnum = PredictAlgoEnum.STOCK_PREDICT;
            // 获取当前科目
            Object leafSubId = reportData.getDimensionInfoBean().getMemberByDimensionId(subjectDim.getId());
            // Rows whose dimension combination has no subject member are dropped and never reach
            // the output or the recalculation.
            if (EmptyUtil.isEmpty(leafSubId)) {
                continue;
            }
            // When the subject is not found among the subject dimension's account members, the
            // default STOCK_PREDICT algorithm is kept and the row still gets GPT comparison.
            AccountMember accountMember = accountIdMap.get(leafSubId);
            if (EmptyUtil.isNoEmpty(accountMember)) {
                CashFlowAttrEnum cashFlowAttrEnum = accountMember.getCashFlowAttr();
                // Subjects without a cash-flow attribute are added at once with the default
                // algorithm, so they skip the GPT comparison and error metrics below.
                if (EmptyUtil.isEmpty(cashFlowAttrEnum)) {
                    gptReportDTO.setPredictAlgo(predictAlgoEnum.getValue());
                    resultList.add(gptReportDTO);
                    continue;
                }
                // Setting entries are grouped by cash-flow attribute number in their original
                // order, so the first entry whose scope fits wins. Example: entries [scope {5},
                // algo A] and [empty scope, algo B] give subject 5 algorithm A and subject 7
                // algorithm B.
                List<PredictSettingParamEntryDTO> predictSettingParamEntryDTOS = paramEntryDTOMap.get(cashFlowAttrEnum.getNumber());
                if (EmptyUtil.isNoEmpty(predictSettingParamEntryDTOS)) {
                    // 只取第一个匹配的预测算法
                    for (PredictSettingParamEntryDTO paramEntryDTO : predictSettingParamEntryDTOS) {
                        // 预测项目范围为空时视为全部项目
                        List<Long> predictItemScope = paramEntryDTO.getPredictItemScope();
                        // leafSubId is an Object holding the member id, so contains relies on it
                        // being the same boxed type as the scope's Long values.
                        if (EmptyUtil.isEmpty(predictItemScope) || predictItemScope.contains(leafSubId)) {
                            // 算法无法识别时保留默认算法
                            PredictAlgoEnum entryAlgo = ITypeEnum.getByNumber(paramEntryDTO.getPredictAlgo(), PredictAlgoEnum.class);
                            // An unknown algorithm number keeps the default, but the loop still
                            // breaks, so later entries are not tried for this subject.
                            if (EmptyUtil.isNoEmpty(entryAlgo)) {
                                predictAlgoEnum = entryAlgo;
                            }
                            break;
                        }
                    }
                }
            }
            gptReportDTO.setPredictAlgo(predictAlgoEnum.getValue());

            // GPT比对
            GPTReportDataDTO gptReportData = gptMap.get(reportData.getDimensionInfoBean());
            // The lookup needs an equal DimensionInfoBean, including the org, currency, metric and
            // period that getGptDataStorageDTO added to each GPT key.
            if (EmptyUtil.isNoEmpty(gptReportData) && EmptyUtil.isNoEmpty(gptReportData.getDataDTO())) {
                gptReportDTO.setGPTResult(gptReportData.isGPTResult());
                gptReportDTO.setGptValue(gptReportData.getGptValue());
                BigDecimal sourceValue = gptReportDTO.getSourceValue();
                BigDecimal gptValue = gptReportDTO.getGptValue();

                // GPT值存在则替换，否则使用原始管报数据
                if (EmptyUtil.isNoEmpty(gptValue)) {
                    // Example: source 100 and GPT 120 give a replace value of 120; source 100 and
                    // no GPT value give 100.
                    gptReportDTO.setReplaceValue(gptValue);
                } else {
                    gptReportDTO.setReplaceValue(sourceValue);
                }
            }
            // GPT相关信息，MAE、RMSE等
            Map<String, String> gptAppendData = gptAppendDataMap.get(reportData.getDimensionInfoBean());
            // Every period expanded from one raw GPT row maps to that same row, so all those
            // periods share one msg and one set of error metrics.
            if (EmptyUtil.isNoEmpty(gptAppendData)) {
                gptReportDTO.setImportInfoMsg(gptAppendData.get("msg"));
                String mae = gptAppendData.get("mae");
                // Metrics are stored only when they parse as numbers; missing or non-numeric
                // values leave the field unset rather than failing.
                if (EmptyUtil.isNoEmpty(mae) && NumberUtils.isNumber(mae)) {
                    gptReportDTO.setMaeValue(mae);
                }
                String mape = gptAppendData.get("mape");
                if (EmptyUtil.isNoEmpty(mape) && NumberUtils.isNumber(mape)) {
                    gptReportDTO.setMapeValue(mape);
                }
                String mase = gptAppendData.get("mase");
                if (EmptyUtil.isNoEmpty(mase) && NumberUtils.isNumber(mase)) {
                    gptReportDTO.setMaseValue(mase);
                }
                String rmse = gptAppendData.get("rmse");
                if (EmptyUtil.isNoEmpty(rmse) && NumberUtils.isNumber(rmse)) {
                    gptReportDTO.setRmseValue(rmse);
                }
                String smape = gptAppendData.get("smape");
                if (EmptyUtil.isNoEmpty(smape) && NumberUtils.isNumber(smape)) {
                    gptReportDTO.setSmapeValue(smape);
                }
                String r2 = gptAppendData.get("r2");
                if (EmptyUtil.isNoEmpty(r2) && NumberUtils.isNumber(r2)) {
                    gptReportDTO.setR2Value(r2);
                }
            }
            // Rows with no GPT match are still added, so the recalculation and the display cover
            // the whole filtered report.
            resultList.add(gptReportDTO);
        }
        // 没有数据时直接返回
        if (EmptyUtil.isEmpty(resultList)) {
            // Nothing is cached and no "report" key is written in this case.
            return dataMap;
        }

        // 4.运算 依据流入流出汇总合计
        ReportCalculateServiceImpl reportCalculateService = new ReportCalculateServiceImpl();
        // 替换原始数据
        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> resultMap = reportCalculateService.calculateForMultiValue(buildReportCalculateDTO(analyseReportQueryDTO, predictionModelDTO, fundPlanSystem, resultList));

        // Copies the recalculated amounts back by dimension combination; rows the calculator did
        // not return keep their merged values.
        for (GPTReportDataDTO gptReportData : resultList) {
            DimensionInfoBean dimensionInfoBean = gptReportData.getDataDTO().getDimensionInfoBean();
            Map<String, BigDecimal> gptCalResultMap = resultMap.get(dimensionInfoBean);
            if (EmptyUtil.isEmpty(gptCalResultMap)) {
                continue;
            }
            // Only gptValue and replaceValue are overwritten, so sourceValue still holds the
            // original management amount in the cached data.
            gptReportData.setGptValue(gptCalResultMap.get("gptValue"));
            gptReportData.setReplaceValue(gptCalResultMap.get("replaceValue"));
        }
        // 写入页面缓存
        pageCache.putBigObject("reportData", CffSerializeUtil.compress(resultList));

        // 5.生成报表返回
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        // Members of all dimensions are flattened into one map keyed by member id; when two
        // dimensions share an id, the first member is kept.
        Map<Long, DimMember> dimMemberMap = fundPlanSystem.getDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) ->a));

        // 使用替换值返回给前端，需要过滤掉二级以下的科目.
        List<ReportDataDTO> showDataList = new ArrayList<>(resultList.size());
        // The cache keeps every level; only the returned report omits subjects below level 2.
        for (GPTReportDataDTO gptData : resultList) {
            // 计算这个是否需要过滤这行数据
            boolean hideRow = false;
            // hideRow depends only on the subject-dimension value; entries whose dimension or
            // member is unknown are ignored. Example: a level-3 subject hides the row, a level-1
            // or level-2 subject keeps it.
            DimensionInfoBean dimensionInfoBean = gptData.getDataDTO().getDimensionInfoBean();
            for (Map.Entry<Long, Object> gptInfo : dimensionInfoBean.getDimValueMap().entrySet()) {
                Dimension dimension = dimensionMap.get(gptInfo.getKey());
                DimMember dimMember = dimMemberMap.get(gptInfo.getValue());
                if (EmptyUtil.isEmpty(dimension) || EmptyUtil.isEmpty(dimMember)) {
                    continue;
                }
                // Level is tested against 2, so subjects at level 1 and 2 stay visible.
                if (dimension.getDimType().isSubjectDim()) {
                    hideRow = dimMember.getLevel() > 2;
                }
            }
            if (hideRow) {
                continue;
            }
            // A fresh copy carries the replace value as its displayed value, so the cached GPT
            // rows are left unchanged.
            ReportDataDTO replaceData = new ReportDataDTO(gptData.getDataDTO());
            replaceData.setValue(gptData.getReplaceValue());
            showDataList.add(replaceData);
        }

        // The shown rows and the system are handed to ProcessedDataDTO, and only the values of its
        // result map are serialized.
        ProcessedDataDTO processDataBean = new ProcessedDataDTO();
        processDataBean.setSourceData(showDataList);
        processDataBean.setFundPlanSystem(fundPlanSystem);
        processDataBean.processReportData();
        // IgnoreNonFieldGetter keeps fastjson from serializing getters that have no backing field,
        // and NotWriteRootClassName leaves out the root type name.
        dataMap.put("report", JSON.toJSONString(processDataBean.getResult().values(), SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.NotWriteRootClassName));
        return dataMap;
    }

    /**
     * Re-queries the management report with fixed settings and makes the GPT list match the
     * filtered report rows one to one. It changes queryDto and the template in place, and it
     * replaces both lists in the storage DTO.
     */
    private void fillAndUpdateGptReport(AnalyseReportQueryDTO queryDto,
                                        FundPlanSystem fundPlanSystem,
                                        PredictionModelDTO predictionModelDTO,
                                        AnalyseTplTemplateDTO templateDTO,
                                        GPTDataStorageDTO gptDataStorageDTO) {
        // 一些固定的参数需要更新设定
        // 不查历史数据
        queryDto.setNeedQueryHistoryData(false);
        // Clears any saved prediction record so the query reads current data instead of a stored
        // prediction run.
        queryDto.setPredictionRecordId(null);
        queryDto.setPredictionRecordEnable(false);
        // 清空预测数据ID
        queryDto.setPredictDataIds(null);
        // 重置金额单位
        queryDto.setAmountUnit(AmountUnitEnum.ONE.getValue());
        // 科目维度范围取预测模型的全部科目
        for (AnalyseTplTemplateDimDTO templateDim : templateDTO.getRowDimList()) {
            // Only the first subject row dimension gets the model's full subject list as its
            // scope, so rows exist for every subject the model predicts.
            if (CffDimensionEnum.isSubject(templateDim.getDimType())) {
                templateDim.setMemberScope(predictionModelDTO.getAllSubjectIds());
                break;
            }
        }
        // The report is generated with the settings changed above and with the template whose
        // subject scope was just widened.
        AnalyseReportQueryServiceImpl analyseReportService = new AnalyseReportQueryServiceImpl();
        // 查询数据
        AnalyseReportDTO report = analyseReportService.generateReport(queryDto, fundPlanSystem, predictionModelDTO, templateDTO);
        // Keeping only rows that carry the query's currency and predicting org matters because
        // getGptDataStorageDTO stamped exactly those two ids onto every GPT key.
        List<ReportDataDTO> reportDataList = report.getReportDataList();

        // 按报表币别和预测组织过滤管报数据
        List<ReportDataDTO> filterList = reportDataList.stream()
                // 过滤币别
                .filter(i -> i.getDimensionInfoBean().containsMemberId(queryDto.getReportCurrencyId()))
                // 过滤组织
                .filter(i -> i.getDimensionInfoBean().containsMemberId(queryDto.getPredictOrgId()))
                .collect(Collectors.toList());
        // GPT的
        List<GPTReportDataDTO> gptDataList = gptDataStorageDTO.getGptReportDataList();
        // 获取GPT数据 封装成Map, 带币别、组织的
        Map<DimensionInfoBean, GPTReportDataDTO> gptReportDataMap = gptDataList.stream().collect(Collectors.toMap(i -> i.getDataDTO().getDimensionInfoBean(), i -> i, (a, b) -> a));
        // Each filtered report row yields one entry: its GPT row when keys match, otherwise a
        // plain wrapper. GPT rows with no matching report row are dropped here.
        List<GPTReportDataDTO> resultList = new ArrayList<>(filterList.size());
        for (ReportDataDTO reportDataDTO : filterList) {
            DimensionInfoBean dimensionInfoBean = reportDataDTO.getDimensionInfoBean();
            GPTReportDataDTO gptReportDataDTO = gptReportDataMap.get(dimensionInfoBean);
            if (EmptyUtil.isNoEmpty(gptReportDataDTO)) {
                resultList.add(gptReportDataDTO);
            } else {
                resultList.add(new GPTReportDataDTO(reportDataDTO));
            }
        }
        // 更新到原始数据中
        gptDataStorageDTO.setSourceReportDataList(filterList);
        // gptData使用填充后的.
        gptDataStorageDTO.setGptReportDataList(resultList);
    }

    // 封装GPT的数据 以及补全币别、组织数据.
    private GPTDataStorageDTO getGptDataStorageDTO(FundPlanSystem fundPlanSystem, Map<String, String> dataMap, AnalyseReportQueryDTO queryDTO) {
        // Parses the raw GPT or model result into GPTReportDataDTO rows keyed by full dimension
        // combinations. Names are resolved to member ids, and the compound period-amount string
        // expands into one row per period.
        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // When no metric member has the FORECAST_AMT type, amtMetricId falls back to 0L.
        Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
        // 预测金额指标ID
        Long amtMetricId = metricDim.getAllDimMemberList(MetricMember.class)
                .stream().filter(i -> i.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT)
                .map(DimMember::getId).findFirst().orElse(0L);

        // 开始期间决定期间类型
        Long beginPeriodId = queryDTO.getBeginPeriodId();
        List<PeriodMember> periodMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        Map<Long, PeriodMember> periodIdMap = periodMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // The begin period must resolve to a member of the main period dimension; its type and
        // type id decide which period names can be matched later.
        PeriodMember beginPeriod = periodIdMap.get(beginPeriodId);
        // 开始期间不能为空
        CffAssertUtil.isNotNull(beginPeriod, "begin period is null");
        PeriodType periodType = beginPeriod.getPeriodType();
        Long periodTypeId = beginPeriod.getPeriodTypeId();

        // Raw GPT rows use dimension numbers as keys, so this map links each key to its dimension;
        // a duplicate number keeps the first dimension.
        Map<String, Dimension> dimNumberMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getNumber, Function.identity(), (a, b) -> a));
        // key1: dimId, key2:dimMemberName, value:dimMemberId
        Map<Long, Map<String, Long>> memberNameMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, d -> {
            // For period dimensions only children of the begin period's type and type id become
            // resolvable names; a MONTH_WEEK begin period also admits YEAR_WEEK children. A
            // duplicate name keeps the first id.
            if (d.getDimType().isPeriodDim()) {
                // 如果匹配到是期间维度，那么需要匹配期间类型，和开始期间.
                List<PeriodMember> allDimMemberList = d.getAllDimMemberList(PeriodMember.class);
                // 按照期间类型与期间筛选.
                List<PeriodMember> reportPeriodMemList = new ArrayList<>(16);
                for (PeriodMember periodMember : allDimMemberList) {
                    List<PeriodMember> periodMembers = periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, periodTypeId);
                    reportPeriodMemList.addAll(periodMembers);
                    // 月周类型同时取年周期间
                    if (PeriodType.MONTH_WEEK == periodType) {
                        reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodTypeId));
                    }
                }
                return reportPeriodMemList.stream().collect(Collectors.toMap(DimMember::getName, DimMember::getId, (a, b) -> a));
            }
            // Other dimensions resolve any member by name; when two members share a name, the
            // first one's id is used.
            return d.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getName, DimMember::getId, (a, b) -> a));
        }));
        GPTDataStorageDTO gptDataStorageDTO = new GPTDataStorageDTO();
        // "gptResult" takes precedence, and "predictModelRes" is used only when it is empty.
        Object gptResultObj = dataMap.get("gptResult");
        // 1. 获取gpt的结果
        if (EmptyUtil.isEmpty(gptResultObj)) {
            // gptResult为空时取predictModelRes
            gptResultObj = dataMap.get("predictModelRes");
        }
        // With no result, both GPT collections are empty and the source list stays unset until
        // fillAndUpdateGptReport fills it.
        if (EmptyUtil.isEmpty(gptResultObj)) {
            // 如果还为空 那么就需要返回了.
            gptDataStorageDTO.setGptReportDataList(new ArrayList<>(0));
            gptDataStorageDTO.setGptDimensionInfoMap(new HashMap<>(0));
            return gptDataStorageDTO;
        }
        // Expects a JSON array of flat string maps; each map holds dimension numbers with member
        // names, "Period:amt" and optional msg and metric keys.
        List<Map<String, String>> gptDataList = JSON.parseObject(gptResultObj.toString(), new TypeReference<List<Map<String, String>>>() {
        });
        // 记录每个维度组合对应的GPT原始行信息
        Map<DimensionInfoBean, Map<String, String>> gptInfoMap = new HashMap<>(gptDataList.size());
        List<GPTReportDataDTO> gptReportDataList = new ArrayList<>(gptDataList.size());
        for (Map<String, String> gptRawData : gptDataList) {
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            // 字段封装
            for (Map.Entry<String, String> entry : gptRawData.entrySet()) {
                // Keys that are not dimension numbers, such as "Period:amt" or "mae", add nothing
                // to the dimension combination.
                Dimension dimension = dimNumberMap.get(entry.getKey());
                if (EmptyUtil.isEmpty(dimension)) {
                    continue;
                }
                // 成员名称匹配不到则跳过，避免产生脏数据.
                Map<String, Long> dimMemberNameMap = memberNameMap.get(dimension.getId());
                // An unresolved member name leaves that dimension out of the combination, and the
                // row is still kept if other dimensions resolved.
                if (EmptyUtil.isEmpty(dimMemberNameMap)
                || EmptyUtil.isEmpty(dimMemberNameMap.get(entry.getValue()))) {
                    continue;
                }
                dimensionInfoBean.addDimensionInfo(dimension.getId(), dimMemberNameMap.get(entry.getValue()));
            }

            // 维度信息和期间金额都存在才处理
            String allPeriodAmtStr = gptRawData.get("Period:amt");
            // A row is skipped when no dimension resolved or when it has no period amounts.
            if (EmptyUtil.isEmpty(dimensionInfoBean) || EmptyUtil.isEmpty(allPeriodAmtStr)) {
                continue;
            }
            // 期间解析，格式为 期间:金额|期间:金额
            List<Map<String, String>> allPeriodAmtList = Arrays.stream(allPeriodAmtStr.split("\\|"))
                    .map(i -> {
                        // Splits one "period:amount" fragment. Example: "P1:100|P2:200" gives
                        // {period: P1, amt: 100} and {period: P2, amt: 200}. A fragment without a
                        // colon is dropped, and "P3:1:2" keeps only "1" as the amount.
                        String[] split = i.split(":");
                        if (EmptyUtil.isEmpty(split) || split.length < 2) {
                            return null;
                        }
                        Map<String, String> parsePeriodData = new HashMap<>(2);
                        parsePeriodData.put(periodDim.getNumber(), split[0]);
                        parsePeriodData.put("amt", split[1]);
                        return parsePeriodData;
                    }).filter(Objects::nonNull).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(allPeriodAmtList)) {
                continue;
            }
            // Names are resolved through the filtered period map built above, so periods of
            // another type than the begin period never match.
            Map<String, Long> allPeriodNameMap = memberNameMap.get(periodDim.getId());
            for (Map<String, String> periodAmtMap : allPeriodAmtList) {
                String periodMemberName = periodAmtMap.get(periodDim.getNumber());
                // Periods whose name does not resolve are skipped without affecting the row's
                // other periods.
                Long periodMemberId = allPeriodNameMap.get(periodMemberName);
                if (EmptyUtil.isEmpty(periodMemberId)) {
                    continue;
                }
                // Each period works on its own copy, so the shared base combination stays free of
                // period, metric, org and currency.
                DimensionInfoBean copy = dimensionInfoBean.copy();
                copy.addDimensionInfo(periodDim.getId(), periodMemberId);
                // 金额
                String amt = periodAmtMap.get("amt");
                // Org and currency come from the query rather than from the GPT row, so keys line
                // up with the report rows kept by fillAndUpdateGptReport.
                copy.addDimensionInfo(metricDim.getId(), amtMetricId);
                // 补全币别、组织信息
                copy.addDimensionInfo(orgDim.getId(), queryDTO.getPredictOrgId());
                copy.addDimensionInfo(currencyDim.getId(), queryDTO.getReportCurrencyId());
                // 源数据
                ReportDataDTO gptReportDataDTO = new ReportDataDTO();
                gptReportDataDTO.setDimensionInfoBean(copy);
                // Both the row value and the GPT value come from the parsed amount.
                gptReportDataDTO.setValue(CommonUtils.getBigDecimalValue(amt));
                // 封装成GPT数据一条
                GPTReportDataDTO gptReportDataBean = new GPTReportDataDTO(gptReportDataDTO);
                // The GPT flag later makes the row's subject eligible for the input-type switch in
                // buildReportCalculateDTO.
                gptReportDataBean.setGPTResult(true);
                gptReportDataBean.setGptValue(CommonUtils.getBigDecimalValue(amt));
                gptReportDataList.add(gptReportDataBean);
                // 记录这个模型的其他结果，比如mae、rmse，方便展示.
                gptInfoMap.put(copy, gptRawData);
            }
        }
        // Rows and metric map share the same copied keys, so invokeAction can look up both with
        // one report key.
        gptDataStorageDTO.setGptReportDataList(gptReportDataList);
        gptDataStorageDTO.setGptDimensionInfoMap(gptInfoMap);
        return gptDataStorageDTO;
    }

    /**
     * 构建报表计算服务DTO
     * @param queryDTO 报表查询DTO
     * @param predictionModelDTO 预测模型
     * @param system 资金计划体系
     * @param gptDataDTOList GPT报表数据
     * @return 报表计算服务类DTO
     */
    private ReportCalculateDTO buildReportCalculateDTO(AnalyseReportQueryDTO queryDTO,
                                                       PredictionModelDTO predictionModelDTO,
                                                       FundPlanSystem system,
                                                       List<GPTReportDataDTO> gptDataDTOList) {
        // Each row's three amounts are put into a map keyed by its dimension combination, as the
        // calculator expects; null amounts go through CommonUtils.getBigDecimalValue. A duplicate
        // key keeps the first row.
        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> dataMap =
                gptDataDTOList.stream()
                        .collect(Collectors.toConcurrentMap(k -> k.getDataDTO().getDimensionInfoBean(),
                                i -> {
                                    ConcurrentMap<String, BigDecimal> amtMap = new ConcurrentHashMap<>(4);
                                    amtMap.put("gptValue", CommonUtils.getBigDecimalValue(i.getGptValue()));
                                    amtMap.put("sourceValue", CommonUtils.getBigDecimalValue(i.getSourceValue()));
                                    amtMap.put("replaceValue", CommonUtils.getBigDecimalValue(i.getReplaceValue()));
                                    return amtMap;
                                }, (a, b) -> a));
        // 获取科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 构造科目ID和流向的映射
        List<AccountMember> allDimMemberList = subjectDim.getAllDimMemberList(AccountMember.class);
        // Links each subject id to its flow type so the filter below keeps only inflow and outflow
        // subjects.
        Map<Long, FlowType> subjectIdToFlowTypeMap = allDimMemberList.stream().collect(HashMap<Long, FlowType>::new, (m, a) -> m.putIfAbsent(a.getId(), a.getFlowType()), Map::putAll);
        // 针对GPT全部数据过滤，只有是GPT来源的、科目是流入或流出的.
        Set<Long> gptLeafSubjectScope = gptDataDTOList.stream()
                // 过滤必须是GPT来源的
                .filter(GPTReportDataDTO::isGPTResult)
                // 获取信息
                .map(i -> i.getDataDTO().getDimensionInfoBean())
                // 获取科目维度会员
                .map(i -> i.getMemberByDimensionId(subjectDim.getId()))
                // 过滤空
                .filter(Objects::nonNull)
                // 转成id
                .map(i -> (Long) i)
                // 只找到流入流出科目
                .filter(i -> {
                    // Subjects without a flow type, or with a type that is neither inflow nor
                    // outflow, are kept out of the scope.
                    FlowType flowType = subjectIdToFlowTypeMap.get(i);
                    if (EmptyUtil.isEmpty(flowType)) {
                        return false;
                    }
                    return FlowType.isIn(flowType.getNumber()) || FlowType.isOut(flowType.getNumber());
                })
                .collect(Collectors.toSet());
        // Leaf items of the loaded model whose subject has GPT inflow or outflow data switch from
        // formula term to stock in/out, so their own GPT amounts are used instead of being derived
        // from a formula.
        if (EmptyUtil.isNoEmpty(gptLeafSubjectScope)) {
            List<PredictionModelDTO.PredictionItem> predictionItemList = predictionModelDTO.getPredictionItemList();
            for (PredictionModelDTO.PredictionItem predictionItem : predictionItemList) {
                // 只针对叶子节点 并GPT来源的、科目是流入或流出的.
                if (!EmptyUtil.isNoEmpty((Object) predictionItem.getChildrenItem())
                        && gptLeafSubjectScope.contains(predictionItem.getSubjectId())) {
                    // 公式项改为存量流入流出
                    if (predictionItem.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM) {
                        predictionItem.setPredictionInputType(PredictionInputTypeEnum.STOCK_IN_OUT);
                    }
                }
            }
        }

        // 新建虚拟管报对象，只用到其中的预测期间范围
        AnalyseReportDTO gptReport = new AnalyseReportDTO();
        // The placeholder report carries only the prediction period scope, which is all the
        // calculator reads from it here.
        gptReport.setPredictPeriodScope(queryDTO.getPredictPeriodScope());
        List<Long> periodIdList = queryDTO.getPredictPeriodScope();

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 创建计算服务传入参数
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        // 设置预测模型数据
        reportCalculateDTO.setModelDTO(predictionModelDTO);
        // 设置报表数据
        reportCalculateDTO.setReport(gptReport);
        // 设置资金计划体系
        reportCalculateDTO.setSystem(system);
        // Starts with the full prediction period list and may be narrowed below.
        reportCalculateDTO.setPeriodScope(periodIdList);
        reportCalculateDTO.setDataMap(dataMap);
        // The calculator is asked to compute begin and end period amounts as well.
        reportCalculateDTO.setNeedCalcBeginEndPeriod(true);
        Long pointPeriodId = getPointPeriodId(queryDTO, periodDim);
        if (pointPeriodId != 0L) {
            // Example: scope [Jan, Feb, Mar, Apr] with the current date in Feb gives Feb as the
            // point period, so the calculation covers [Feb, Mar, Apr]. The subList is a view over
            // the query's list.
            int index = periodIdList.indexOf(pointPeriodId);
            if (index != -1) {
                // 截取从index开始到末尾的部分
                reportCalculateDTO.setPeriodScope(periodIdList.subList(index, periodIdList.size()));
            }
        }
        return reportCalculateDTO;
    }

    /**
     * 获取当前或历史期间中开始日期最大的预测期间ID
     * @param queryDTO queryDTO
     * @param periodDim 期间维度
     * @return 点期间ID，没有时为0
     */
    private Long getPointPeriodId(AnalyseReportQueryDTO queryDTO, Dimension periodDim){
        // Finds, among the prediction periods, the current or past one with the latest start date;
        // 0L means none qualified.
        Long pointPeriodId = 0L;
        Date currentDate = queryDTO.getCurrentDate();
        // 获取预测期间列表
        List<Long> predictPeriodScope = queryDTO.getPredictPeriodScope();
        Date maxStartDate = null;
        // Ids that do not resolve to a period member are skipped.
        for (Long periodId : predictPeriodScope) {
            PeriodMember periodMember = (PeriodMember) periodDim.getDimMemberById(periodId, PeriodMember.class);
            if (EmptyUtil.isEmpty(periodMember)) {
                continue;
            }
            // 是否当期期间或者历史期间
            boolean currentPeriodFlag = DateRangeUtils.inRange(periodMember.getStartDate(), periodMember.getEndDate(), currentDate);
            boolean historyPeriodFlag = periodMember.getEndDate().before(currentDate);
            // Periods lying wholly after the current date are ignored.
            if (!currentPeriodFlag && !historyPeriodFlag) {
                continue;
            }
            Date startDate = periodMember.getStartDate();
            // The first qualifying period becomes the starting candidate.
            if (EmptyUtil.isEmpty(maxStartDate)) {
                maxStartDate = startDate;
                pointPeriodId = periodId;
                continue;
            }
            // Only a strictly later start replaces the candidate, so on equal start dates the
            // earlier period in the list wins.
            if (maxStartDate != null && maxStartDate.before(startDate)) {
                maxStartDate = startDate;
                pointPeriodId = periodId;
            }
        }
        // Returns 0L when no prediction period is current or past, and the caller then keeps the
        // full scope.
        return pointPeriodId;
    }

}

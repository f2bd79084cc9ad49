/*
 * Answers a GPT action call in four steps. It reads a serialized query and a page id from the
 * incoming map. It loads the plan system, and the template and predict setting cached on that
 * page. It then queries history detail rows and runs them through ProcessedDataDTO. The output is
 * written back into the same map as JSON under "demoList" and "result", with "opSuccess" marking
 * the outcome. buildResultList groups the per-subject rows by cash-flow attribute and cuts them
 * into pages.
 */
package kd.tmc.cff.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.SessionManager;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.service.historyinout.HistoryInOutDetailQueryService;
import kd.tmc.cff.business.service.historyinout.impl.HistoryInOutDetailQueryServiceImpl;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PredictDataQueryGPTAction implements IGPTAction {

    /**
     * The map carries both inputs and outputs, and the caller gets back the same mutated instance;
     * missing inputs fail through CffAssertUtil before any query runs.
     */
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        //获取查询参数并反序列化
        String queryDTO = map.get("queryDTO");
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTO, AnalyseReportQueryDTO.class);
        CffAssertUtil.isNotNull(analyseReportQueryDTO, ResManager.loadKDString("资金预测分析看板参数为空，请检查。", "PredictDataQueryGPTAction_0", "tmc-cff-formplugin", new Object[0]));
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictDataQueryGPTAction_1", "tmc-cff-formplugin", new Object[0]));

        //获取会话缓存的参数
        String pageId = map.get("analysePageId");
        // The analysis page must already have stored its template and predict setting under
        // "templateDTO" and "predictSetting" in this page cache, or the asserts below fail.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        AnalyseTplTemplateDTO templateDTO = CffSerializeUtil.deCompress(pageCache.get("templateDTO"), AnalyseTplTemplateDTO.class);
        CffAssertUtil.isNotNull(templateDTO, ResManager.loadKDString("分析方案不存在，请检查。", "PredictDataQueryGPTAction_2", "tmc-cff-formplugin", new Object[0]));
        PredictSettingDTO predictSettingDTO = CffSerializeUtil.deCompress(pageCache.get("predictSetting"), PredictSettingDTO.class);
        CffAssertUtil.isNotNull(predictSettingDTO, ResManager.loadKDString("体系下未配置智能预测方案设置，请检查。", "PredictDataQueryGPTAction_3", "tmc-cff-formplugin", new Object[0]));

        // Set before the query so that a successful run keeps "1"; notifyErrorMsg overwrites it
        // with "0".
        map.put("opSuccess", "1");
        //查询历史流水
        HistoryInOutDetailQueryService queryService = new HistoryInOutDetailQueryServiceImpl();
        CffOperateResultDTO<List<ReportDataDTO>> loadHistoryDetailDataResult = queryService.loadDetailDataByPredictSetting(analyseReportQueryDTO, predictSettingDTO, templateDTO);
        if (!loadHistoryDetailDataResult.isSuccess()) {
            return notifyErrorMsg(loadHistoryDetailDataResult.getWarnMessage(), map);
        }

        List<ReportDataDTO> sourceList = loadHistoryDetailDataResult.getData();

        //预处理数据
        ProcessedDataDTO processedData = new ProcessedDataDTO();
        processedData.setSourceData(sourceList);
        processedData.setFundPlanSystem(fundPlanSystem);
        // Must run after both setters, because getDemoList and getResult return what this call
        // produced.
        processedData.processReportData();
        List<Map<String,Object>> demoList = processedData.getDemoList();
        Map<Long, List<Map<String,Object>>> result = processedData.getResult();

        //保存初始结果
        if(EmptyUtil.isNoEmpty(demoList)){
            map.put("demoList", JSON.toJSONString(demoList, new SerializerFeature[]{SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.NotWriteRootClassName}));
        }
        List<Map<String,Object>> resultList = buildResultList(result,fundPlanSystem);
        map.put("result", JSON.toJSONString(resultList, new SerializerFeature[]{SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.NotWriteRootClassName}));

        return map;
    }

    /**
     * Returns the same map with the warning text and "0", leaving the input entries in place.
     */
    private Map<String,String> notifyErrorMsg(String errorMsg, Map<String, String> map) {
        map.put("errorMsg", errorMsg);
        map.put("opSuccess", "0");
        return map;
    }

    private List<Map<String,Object>> buildResultList(Map<Long, List<Map<String,Object>>> result, FundPlanSystem fundPlanSystem){
        //按现金流属性分组，每组按页大小拆分
        int pageSize = 10;
        // Pages hold 10 rows, or 5 when the system has any option dimension.
        if(fundPlanSystem.getOptionDimensionByDimType().size() > 0){
            pageSize = 5;
        }

        //获取收入流出属性映射
        Map<Long, DimMember> dimMemberMap = fundPlanSystem.getDimList().stream()
                .map(Dimension::getAllDimMemberList).flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        List<Map<String,Object>> resultList = new ArrayList<>();
        for (CashFlowAttrEnum cashFlowAttrEnum : CashFlowAttrEnum.values()) {
            List<Map<String,Object>> entryRow = new ArrayList<>();
            for (Map.Entry<Long, List<Map<String, Object>>> entry : result.entrySet()) {
                Long subjectId = entry.getKey();
                // Result keys that match no member are skipped; a matched member is cast to
                // AccountMember.
                AccountMember subjectMem = (AccountMember)dimMemberMap.get(subjectId);
                if(subjectMem == null){
                    continue;
                }
                CashFlowAttrEnum cashFlowAttr = subjectMem.getCashFlowAttr();
                if (cashFlowAttr != cashFlowAttrEnum) {
                    continue;
                }
                List<Map<String,Object>> currentList = entry.getValue();
                // A subject's rows are never split across pages. With pageSize 5, if 3 rows are
                // buffered and the next subject has 4, then 3+4>5, so the 3 are flushed as one
                // page and the 4 start the next. A subject with 7 rows and an empty buffer is not
                // flushed first, so a page can exceed pageSize.
                if(entryRow.size() + currentList.size() > pageSize){
                    if(!entryRow.isEmpty()){
                        Map<String,Object> jsonData = new HashMap<>();
                        // Copied because entryRow is cleared and reused for the next page.
                        jsonData.put(cashFlowAttrEnum.getName(),new ArrayList<>(entryRow));
                        resultList.add(jsonData);
                        entryRow.clear();
                    }
                }
                entryRow.addAll(currentList);
            }
            // Flushes the remainder. Each page is a one-entry map keyed by the attribute name, and
            // all pages for one attribute come before the next attribute, in enum order.
            if(!entryRow.isEmpty()){
                Map<String,Object> jsonData = new HashMap<>();
                jsonData.put(cashFlowAttrEnum.getName(),new ArrayList<>(entryRow));
                resultList.add(jsonData);
                entryRow.clear();
            }
        }
        return resultList;
    }
}

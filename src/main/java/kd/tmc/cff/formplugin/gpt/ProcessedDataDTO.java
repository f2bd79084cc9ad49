/*
 * Converts forecast report records into flat rows for model analysis. The caller sets the fund
 * plan system and the source data, calls processReportData, then reads demoList and result.
 * Records are grouped by their dimension members, leaving out organization, currency, metric and
 * period dimensions. Each group becomes one row: dimension number mapped to member name, plus a
 * "Period:amt" text of period-name:value pairs. Rows are filed under the subject member id.
 * demoList keeps a single sample row with fixed metric fields, for the model to see the shape of
 * the data.
 */
package kd.tmc.cff.formplugin.gpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 已处理数据DTO
 */
public class ProcessedDataDTO {

    //资金预测体系
    private FundPlanSystem fundPlanSystem;
    //源数据
    private List<ReportDataDTO> sourceData;
    //用于模型分析的数据
    private List<Map<String, Object>> demoList =new ArrayList<>();
    //正式数据
    private Map<Long, List<Map<String, Object>>> result= new HashMap<>();

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public List<ReportDataDTO> getSourceData() {
        return sourceData;
    }

    public void setSourceData(List<ReportDataDTO> sourceData) {
        this.sourceData = sourceData;
    }

    public List<Map<String, Object>> getDemoList() {
        return demoList;
    }

    public void setDemoList(List<Map<String, Object>> demoList) {
        this.demoList = demoList;
    }

    public Map<Long, List<Map<String, Object>>> getResult() {
        return result;
    }

    public void setResult(Map<Long, List<Map<String, Object>>> result) {
        this.result = result;
    }


    /**
     * 处理报表数据,处理细节：模型分析数据存1条，正式数据全部存
     */
    public void processReportData() {

        //获取字段值匹配的维度
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (v1, v2) -> v1));
        //成员主键相同时保留先出现的成员
        Map<Long, DimMember> dimMemberMap = fundPlanSystem.getDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1, v2) -> v1));

        //对数据进行分组，不传递组织、时间、币别、指标
        Map<DimensionInfoBean, List<ReportDataDTO>> groupByDimInfo = sourceData.stream()
                .collect(Collectors.groupingBy(i -> {
                    // The key is a copy with organization, currency, metric and period dimensions
                    // removed. Records that differ only in those dimensions therefore share one
                    // group, as decided by the key's equality.
                    DimensionInfoBean dimensionInfoBean = i.getDimensionInfoBean();
                    //DimensionInfoBean为引用类型，copy后使用，避免被后续影响
                    DimensionInfoBean copy = dimensionInfoBean.copy();
                    // The loop walks the original bean's id list and removes from the copy, so the
                    // removals never disturb the iteration.
                    for (Long dimId : dimensionInfoBean.getDimensionIdList()) {
                        Dimension dimension = dimensionMap.get(dimId);
                        if (dimension.getDimType().isOrgDim() || dimension.getDimType().isCurrencyDim()
                                || dimension.getDimType().isMetric() || dimension.getDimType().isPeriodDim()) {
                            copy.removeDimensionInfo(dimId);
                        }
                    }
                    return copy;
                }));

        //获取其中的时间维度
        Dimension periodDim = dimensionMap.values().stream().filter(i -> i.getDimType().isPeriodDim()).findFirst().get();
        // This local map shadows the field. It replaces the field only at the end through
        // setResult.
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Map.Entry<DimensionInfoBean, List<ReportDataDTO>> beanListEntry : groupByDimInfo.entrySet()) {
            Map<String, Object> rowData = new HashMap<>();
            //维度信息（科目、维度1、维度2 ..）
            DimensionInfoBean dimensionInfoBean = beanListEntry.getKey();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> dimensionValueList = dimensionInfoBean.getMemberIdList();
            // The returned subject id decides which result list this row joins. It is 0 when no
            // subject dimension is present.
            Long subjectId = extractDimensionData(dimensionIdList, dimensionValueList, dimensionMap, dimMemberMap, rowData);

            //数据信息分时间
            List<ReportDataDTO> reportDataDTOS = beanListEntry.getValue();
            StringBuilder amountDataBuilder = new StringBuilder();

            // Records with no period member, or a period member unknown to the system, add
            // nothing. The text keeps the order of the records inside the group.
            for (ReportDataDTO reportDataDTO : reportDataDTOS) {
                DimensionInfoBean dataInfoBean = reportDataDTO.getDimensionInfoBean();
                Object periodMemId = dataInfoBean.getMemberByDimensionId(periodDim.getId());
                DimMember dimMember = null;
                if (!EmptyUtil.isEmpty(periodMemId) && (dimMember = dimMemberMap.get(periodMemId)) != null) {
                    // 去除小数点后无用的0
                    String value = CommonUtils.getBigDecimalValue(reportDataDTO.getValue()).stripTrailingZeros().toPlainString();
                    amountDataBuilder.append(dimMember.getName()).append(":").append(value).append("|");
                }
            }
            // The builder object itself is stored, not a String. A typical value reads
            // "M1:1200|M2:35.5|", with a trailing bar.
            rowData.put("Period:amt",amountDataBuilder);
            // The first call makes sure a list exists and the second appends to it, so rows with
            // the same subject id accumulate in one list.
            result.computeIfAbsent(subjectId,k -> new ArrayList<>());
            result.computeIfPresent(subjectId,(k,v)-> {
                v.add(rowData);
                return v;
            });
        }
        // Only one sample row is kept. It is the first row of whichever subject the HashMap
        // iterates first, because the check after add is always true and breaks at once. If result
        // is empty, demoList stays empty.
        List<Map<String, Object>> demoList = new ArrayList<>(2);
        for (Map.Entry<Long, List<Map<String, Object>>> resultEntry : result.entrySet()) {
            // A copy, so the metric fields added below never appear in the rows kept in result.
            Map<String, Object> demoRow = new HashMap<>(resultEntry.getValue().get(0));
            demoRow.put("msg","关键信息");
            demoRow.put("mae","1");
            demoRow.put("mape","1");
            demoRow.put("rmse","1");
            demoRow.put("mase","1");
            demoList.add(demoRow);
            if (!demoList.isEmpty()){
                break;
            }
        }
        setDemoList(demoList);
        setResult(result);
    }

    /**
     * 基本信息提取，同时返回科目id标识，跳过组织、币别、指标维度
     * @param dimensionIdList
     * @param dimensionValueList
     * @param dimensionMap
     * @param dimMemberMap
     * @param rowData
     * @return 科目id，未找到科目维度时为0
     */
    private Long extractDimensionData(List<Long> dimensionIdList, List<Object> dimensionValueList, Map<Long, Dimension> dimensionMap, Map<Long, DimMember> dimMemberMap,Map<String, Object> rowData) {
        // The id stays 0 when the list holds no subject dimension.
        Long subjectId=0L;
        // index keeps dimensionIdList and dimensionValueList aligned, so every branch must advance
        // it.
        int index = 0;
        for (Long dimId : dimensionIdList) {
            Dimension dimension = dimensionMap.get(dimId);
            // Period is not tested here because the grouping key has already had its period
            // dimensions removed.
            if (dimension.getDimType().isOrgDim() || dimension.getDimType().isCurrencyDim()
                    ||  dimension.getDimType().isMetric()) {
                index++;
                continue;
            }
            if (dimension.getDimType().isSubjectDim()) {
                // The subject's member id is cast to Long. The subject still gets its name column
                // from the lookup below.
                subjectId = (Long) dimensionValueList.get(index);
            }
            Object memberId = dimensionValueList.get(index);
            DimMember dimMember = dimMemberMap.get(memberId);
            // A member missing from the system leaves that dimension out of the row instead of
            // writing a null name.
            if (EmptyUtil.isEmpty(dimMember)) {
                index++;
                continue;
            }
            rowData.put(dimension.getNumber(), dimMember.getName());
            index++;
        }
        return subjectId;
    }

}

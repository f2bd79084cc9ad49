/*
 * Builds, once at class load, two maps keyed by chart-use code: one to the component type code and
 * one to a multilingual name. put fills both maps, so their key sets always match.
 */
package kd.tmc.cff.common.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.MultiLangEnumBridge;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;

/**
 * 分析方案（cff_analyse_scheme）的默认值：预置大屏看板、各预置用途的图表组件类型与名称
 */
public class AnalyseSchemeProp {

    /** 预置的资金预测大屏看板（gbs_largeboard） */
    public static final Long DEFAULT_LARGEBORD = 2432046305342865408L;

    /** 组件用途 -> 组件类型 */
    public static final Map<String, Object> CHART_COMPONENT_TYPE_MAP = new HashMap<>();

    /** 组件用途 -> 组件名称 */
    public static final Map<String, Object> CHART_COMPONENT_NAME_MAP = new HashMap<>();

    static {
        // Each index forms the resource key, e.g. POSITION_ANALYSE uses "AnalyseSchemeProp_1", so
        // every entry needs its own index; CUSTOM receives no default entry.
        put(UseTypeEnum.REVENUE_ANALYSE, ComponentTypeEnum.COMBINA_CHART, "收支分析", 0);
        put(UseTypeEnum.POSITION_ANALYSE, ComponentTypeEnum.LINE_CHART, "头寸分析", 1);
        put(UseTypeEnum.TOTAL_INFLOW, ComponentTypeEnum.BIZ_CHART, "预测期内总流入", 2);
        put(UseTypeEnum.TOTAL_OUTFLOW, ComponentTypeEnum.BIZ_CHART, "预测期内总流出", 3);
        put(UseTypeEnum.TOTAL_FUNDS, ComponentTypeEnum.BIZ_CHART, "资金存量", 4);
        put(UseTypeEnum.TOTAL_FUNDS_GAPS, ComponentTypeEnum.BIZ_CHART, "资金缺口", 5);
        put(UseTypeEnum.LIQUIDITY_GAP_ANALYSE, ComponentTypeEnum.COMBINA_CHART, "流动性缺口分析", 6);
        put(UseTypeEnum.EXIST_FUNDS_DIS, ComponentTypeEnum.CIRCLE_CHART, "现有资金分布", 7);
    }

    private static void put(UseTypeEnum useType, ComponentTypeEnum componentType, String name, int index) {
        CHART_COMPONENT_TYPE_MAP.put(useType.getValue(), componentType.getValue());
        // The name is stored as a MultiLangEnumBridge carrying the text and its resource key, not
        // as a plain string.
        CHART_COMPONENT_NAME_MAP.put(useType.getValue(), new MultiLangEnumBridge(name, "AnalyseSchemeProp_" + index, "tmc-cff-common"));
    }
}

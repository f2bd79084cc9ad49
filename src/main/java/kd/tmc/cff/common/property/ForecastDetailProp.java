/*
 * Names the forecast detail fields and builds a map from dimension codes to entry fields, which a
 * static block fills at class load.
 */
package kd.tmc.cff.common.property;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.common.enums.DimensionType;

/**
 * 预测明细（cff_forecast_detail）的字段
 */
public class ForecastDetailProp {

    /** 须先选体系的基础资料字段 */
    public static final List<String> F7_LIST = Arrays.asList("company", "settlement", "custom1", "custom2", "custom3");

    /** 分录上随预测模型显示的体系维度字段 */
    public static final List<String> ENTRY_MAIN_DIM_FIELDS = Arrays.asList("company", "settlement", "custom1", "custom2", "custom3");

    /** 分录上随预测模型显示的明细维度字段（明细维度编码即字段名） */
    public static final List<String> ENTRY_DETAIL_DIM_FIELDS = Arrays.asList("opusertype", "opusername", "bankcate",
            "businesspartner", "contractno", "contractname");

    /** 维度类型编码或明细维度编码 -> 分录字段 */
    public static final Map<String, String> ENTRY_MAPPING_MAP = new HashMap<>(16);

    static {
        // Keys are dimension-type codes: COMPANY's "COMPANY" maps to "company", and
        // SETTLEMENT_TYPE's "SETLTMENT" maps to "settlement".
        ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), "company");
        ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settlement");
        // Detail dimension codes equal their field names, so each maps to itself, giving eight
        // entries in all.
        ENTRY_DETAIL_DIM_FIELDS.forEach(field -> ENTRY_MAPPING_MAP.put(field, field));
    }
}

/*
 * Lookup used at import time from history in/out detail entry fields to the dimension type code
 * whose system members resolve each field's imported value.
 */
package kd.tmc.cff.common.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.cff.common.enums.DimensionType;

/**
 * 历史收支明细（cff_history_inout_dtl）的字段
 */
public class HistoryInOutDetailProp {

    /** 导入时按体系维度成员解析的分录字段 -> 维度编码 */
    public static final Map<String, String> ENTRY_IMPORT_PROP_DIM_TYPE_MAP = new LinkedHashMap<>(8);

    static {
        // LinkedHashMap keeps insertion order, so iteration visits currencymember, subject,
        // settlement and then company; the map is public and mutable.
        ENTRY_IMPORT_PROP_DIM_TYPE_MAP.put("currencymember", DimensionType.CURRENCY.getNumber());
        ENTRY_IMPORT_PROP_DIM_TYPE_MAP.put("subject", DimensionType.SUBJECTS.getNumber());
        ENTRY_IMPORT_PROP_DIM_TYPE_MAP.put("settlement", DimensionType.SETTLEMENT_TYPE.getNumber());
        ENTRY_IMPORT_PROP_DIM_TYPE_MAP.put("company", DimensionType.COMPANY.getNumber());
    }
}

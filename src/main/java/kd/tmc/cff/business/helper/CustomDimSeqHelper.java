/*
 * Numbers a system's custom dimensions 1, 2, 3 by code, and maps each number to a custom field on
 * the forecast detail entry.
 */
package kd.tmc.cff.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * 自定义维度的序号：体系的自定义维度按编码排在第 1..3 位，各占明细上的一个自定义维度字段
 */
public class CustomDimSeqHelper {

    /** 序号 -> 明细分录上的自定义维度字段 */
    public static final Map<Integer, String> SEQ_FORECAST_DETAIL_CUSTOM_MAP = new LinkedHashMap<>();

    static {
        // LinkedHashMap iterates in insertion order, so the fields come out in sequence 1, 2, 3.
        SEQ_FORECAST_DETAIL_CUSTOM_MAP.put(1, "custom1");
        SEQ_FORECAST_DETAIL_CUSTOM_MAP.put(2, "custom2");
        SEQ_FORECAST_DETAIL_CUSTOM_MAP.put(3, "custom3");
    }

    /** 体系的自定义维度 id -> 序号 */
    public static Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        Map<Long, Integer> seqMap = new HashMap<>(4);
        int seq = 0;
        // The query is ordered by number and then id, so the sequence follows dimension code order
        // and starts at 1. A system with more than three custom dimensions gets numbers above 3,
        // and those have no field in SEQ_FORECAST_DETAIL_CUSTOM_MAP.
        for (DynamicObject dimension : QueryServiceHelper.query("cff_dimension", "id", new QFilter[]{
                new QFilter("bodysystem", "=", systemId), new QFilter("basedata", "=", DimensionType.CUSTOM.getNumber())}, "number,id")) {
            seqMap.put(dimension.getLong("id"), ++seq);
        }
        return seqMap;
    }
}

/*
 * Builds four preset filter settings for stock balance series once, at class load. Each is stored
 * under a key as the platform JSON of a ChartSeriesEntryDimInfoDTO. getString returns that JSON,
 * or null for an unknown key.
 */
package kd.tmc.cff.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;

/**
 * 预置的长文本：现有资金分布各预置系列的数据设置，即存量余额（cff_stockbalance）按取数配置的来源业务单据名称筛选的适用条件
 */
public class StringHolderUtil {

    private static final Map<String, String> HOLDER = new HashMap<>(4);

    static {
        // Each call lists the source business bill names one preset matches.
        holdSourceBillFilter("DEFAULT_FILTER_CURRENT_DEPOSIT", "银行账户", "银行日记账");
        holdSourceBillFilter("DEFAULT_FILTER_FINANCE_DEPOSIT", "定期存款处理", "理财申购", "通知存款处理");
        holdSourceBillFilter("DEFAULT_FILTER_INVENTORY_NOTES", "应收票据");
        holdSourceBillFilter("DEFAULT_FILTER_OTHER_FUNDS", "放款处理", "受限资金管理");
    }

    public static String getString(String key) {
        return HOLDER.get(key);
    }

    private static void holdSourceBillFilter(String key, String... billNames) {
        // The display text quotes each name and joins them with commas, e.g. names X and Y give
        // ('X','Y') after the fixed prefix.
        String text = "来源业务单据.名称 在……中 (" + Arrays.stream(billNames).map(name -> "'" + name + "'").collect(Collectors.joining(",")) + ")";
        // The filter row keeps the names unquoted, as X,Y, under an in comparison on the bill
        // entity name field; JSONObject(true) keeps key order.
        JSONObject row = new JSONObject(true).fluentPut("fieldName", "stockbalconfig.billentity.name").fluentPut("compareType", "in")
                .fluentPut("value", String.join(",", billNames));
        JSONObject condition = new JSONObject(true)
                .fluentPut("filterCondition", new JSONObject().fluentPut("filterRow", Arrays.asList(row)))
                .fluentPut("exprTran", text);
        ChartSeriesEntryDimInfoDTO dimInfo = new ChartSeriesEntryDimInfoDTO();
        dimInfo.setExpress(condition.toJSONString());
        dimInfo.setExpressText(text);
        // The DTO holds both the condition JSON and the same display text before being serialized.
        HOLDER.put(key, SerializationUtils.toJsonString(dimInfo));
    }
}

/*
 * Turns the model's raw answer into report parameters for the caller. It reads "result" from the
 * map it is given and writes two keys back into that same map. "gptSuccess" is "1" or "0".
 * "gptResult" holds either a JSON list of string-to-string rows or a message to show the user.
 * Each element of the outer JSON array is cleaned of quote and escape wrapping and then parsed as
 * an array of objects, unless it carries no "amt", in which case its text becomes the message.
 */
package kd.tmc.cff.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 提问采纳：处理模型结果，用于得到报表参数
 */
public class PredictResultParseGPTAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(PredictResultParseGPTAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        // 模型输出结果
        String modelResult = map.get("result");
        // The flag starts as success, and every failure branch overwrites it with "0", so only the
        // path that reaches the final serialization keeps "1".
        map.put("gptSuccess","1");

        if (EmptyUtil.isEmpty(modelResult)) {
            map.put("gptResult", ResManager.loadKDString("模型分析结果为空，请重试。", "PredictGPTResultAction_0", "tmc-cff-formplugin"));
            map.put("gptSuccess", "0");
            return map;
        }
        // 解析成具体的json，期望得到的参数内含 amt
        // 去掉多余的引号和转义符
        String jsonInfo = "";
        List<Map<String, String>> maps = new ArrayList<>();
        try {
            JSONArray array = JSON.parseArray(modelResult);
            for (Object o : array) {
                // Elements may be JSON text wrapped in quotes with escaped inner quotes. For
                // example, "[{\"amt\":\"10\"}]" loses its backslashes, and its outer quote before
                // [ and after ], leaving [{"amt":"10"}].
                String json = o.toString().replaceAll("\"\\[", "[").replaceAll("\"\\{", "{").replaceAll("\\}\"", "}").replaceAll("\\\\", "")
                        .replaceAll("\\]\"", "]");
                // This is a plain substring test on the whole element, so "amt" anywhere counts.
                // The first element without it ends the loop.
                if (!json.contains("amt")) {
                    // 不含金额数据时，把模型返回的文字作为提示信息
                    jsonInfo = json.replaceAll("\\[", "").replaceAll("]", "");
                    break;
                }
                JSONArray reportDataArr = JSONArray.parseArray(json);
                for (Object reportData : reportDataArr) {
                    // A non-object element makes this cast throw, which lands in the catch below.
                    // Every non-null value is stored by its toString form; a null value stays null.
                    JSONObject rd = (JSONObject) reportData;
                    Map<String, String> param = new HashMap<>();
                    rd.forEach((key, value) -> {
                        param.put(key, value == null ? null : value.toString());
                    });
                    maps.add(param);
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            map.put("gptSuccess", "0");
            map.put("gptResult", ResManager.loadKDString("模型分析结果异常，请重试。", "PredictGPTResultAction_1", "tmc-cff-formplugin"));
            return map;
        }

        // A text message takes priority even when earlier elements already produced rows.
        if (EmptyUtil.isNoEmpty(jsonInfo)) {
            map.put("gptSuccess", "0");
            map.put("gptResult", jsonInfo.replaceAll("\"", ""));
            return map;
        }
        // Reached, for example, when the model returns "[]" or arrays with no objects.
        if (EmptyUtil.isEmpty(maps)) {
            map.put("gptResult", ResManager.loadKDString("模型分析结果为空，请重试。", "PredictGPTResultAction_0", "tmc-cff-formplugin"));
            map.put("gptSuccess", "0");
            return map;
        }
        map.put("gptResult", CffSerializeUtil.serializeJson(maps));
        return map;
    }
}

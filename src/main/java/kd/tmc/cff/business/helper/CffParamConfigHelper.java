/*
 * Reads on/off switches from one preset cff_predict_systemparam record and returns them as the
 * strings "true" or "false". Every call loads the record again, so a change takes effect on the
 * next read.
 */
package kd.tmc.cff.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 预测参数设置（预置的 cff_predict_systemparam）中的开关，以 "true"/"false" 交给智能预测流程
 */
public class CffParamConfigHelper {

    /**
     * This fixed primary key identifies the preset record that both switch readers and
     * loadSystemParam load.
     */
    private static final long SYSTEM_PARAM_ID = 2432044170035288064L;

    /** 是否启用机器学习（小模型）预测 */
    public static String isEnablePredictModel() {
        return isEnable("enablepredictmodel");
    }

    /** 是否启用智能体（大模型）分析预测 */
    public static String isEnableLLMAnalyse() {
        return isEnable("enablellmanalyse");
    }

    /** 预置的预测参数设置记录（预测参数界面所改的那条），智能预测服务的地址也在其中 */
    public static DynamicObject loadSystemParam() {
        return TmcDataServiceHelper.loadSingle(SYSTEM_PARAM_ID, "cff_predict_systemparam");
    }

    private static String isEnable(String field) {
        DynamicObject param = loadSystemParam();
        // If the record is missing, the switch reads false. String.valueOf turns the boolean into
        // "true" or "false".
        return String.valueOf(param != null && param.getBoolean(field));
    }
}

/*
 * Creates a fetch log record in progressing state for the current user and saves it through the
 * save operation of cff_fetch_log; a scheduled fetch moves it to its final state.
 */
package kd.tmc.cff.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 子系统取数 创建日志
 */
public class FetchLogUtils {

    /**
     * 创建中间日志
     *
     * @param logType 日志类型
     * @return 已保存的日志对象
     **/
    public static DynamicObject createLog(LogTypeEnum logType) {
        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        fetchDataLog.set("creator", RequestContext.get().getCurrUserId());
        fetchDataLog.set("createtime", DateUtils.getCurrentTime());
        fetchDataLog.set("execstatus", FetchLogExecStatusEnum.PROGRESSING.getValue());
        fetchDataLog.set("logtype", logType.getValue());
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "cff_fetch_log", new DynamicObject[]{fetchDataLog}, OperateOption.create());
        // The id is copied back only on success, from the first saved primary key; on failure the
        // object comes back without an id set here, so a caller can test the id to learn whether
        // the log was saved.
        if (operationResult.isSuccess()) {
            fetchDataLog.set("id", operationResult.getSuccessPkIds().get(0));
        }
        return fetchDataLog;
    }

    /**
     * 更新日志状态：任务结束时写入最终状态、说明和修改时间；日志未保存成功（id为0）时不处理
     *
     * @param fetchDataLog 任务参数中的日志
     * @param status       执行状态
     * @param message      执行说明
     **/
    public static void updateLog(FetchDataLogBean fetchDataLog, FetchLogExecStatusEnum status, String message) {
        Long logId = fetchDataLog == null ? null : fetchDataLog.getId();
        DynamicObject log = logId == null || logId == 0L ? null : BusinessDataServiceHelper.loadSingle(logId, "cff_fetch_log");
        if (log == null) {
            return;
        }
        log.set("execstatus", status.getValue());
        log.set("execmsg", message);
        log.set("modifytime", DateUtils.getCurrentTime());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

}

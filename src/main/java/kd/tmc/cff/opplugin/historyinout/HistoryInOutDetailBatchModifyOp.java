/*
 * Applies one member to one entry field across every selected history in/out detail and records
 * who changed it and when.
 */
package kd.tmc.cff.opplugin.historyinout;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 历史收支明细批量修改（batchmodify）：选项 batchModifyParam 为 {"changeprop": 分录字段, "dimmember": 维度成员 id}，
 * 各明细每一分录行的该字段改为该成员，明细标记为已修改；保存由操作完成
 */
public class HistoryInOutDetailBatchModifyOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The option is parsed as a plain map; changeprop must name an entry field, and dimmember
        // is stored with whatever type the JSON gave it.
        Map<?, ?> param = SerializationUtils.fromJsonString(getOption().getVariableValue("batchModifyParam"), Map.class);
        String changeProp = (String) param.get("changeprop");
        Object memberId = param.get("dimmember");
        for (DynamicObject detail : e.getDataEntities()) {
            for (DynamicObject row : detail.getDynamicObjectCollection("entry")) {
                // Every row is overwritten, including rows that already held a different member.
                row.set(changeProp, memberId);
            }
            detail.set("datamodified", true);
            // Set once per detail: the current user and the current time.
            detail.set("modifier", RequestContext.get().getCurrUserId());
            detail.set("modifytime", DateUtils.getCurrentTime());
        }
    }
}

/*
 * Sets the release flag of each analysis scheme in the release and cancel-release operations.
 */
package kd.tmc.cff.opplugin.analysetpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 分析方案发布（release）与取消发布（cancelrelease）：置发布状态，随后保存
 */
public class AnalyseSchemeReleaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject scheme : e.getDataEntities()) {
            // Only the operation key release sets true; any other key, cancelrelease included,
            // sets false.
            scheme.set("releasests", "release".equals(e.getOperationKey()));
        }
    }
}

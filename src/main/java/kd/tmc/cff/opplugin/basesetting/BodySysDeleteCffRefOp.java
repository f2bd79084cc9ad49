/*
 * Finds which selected systems also serve the fund planning app. For those, it drops the fund
 * forecasting code from apptype and its value from apptypevalue, saves them, and reports their
 * ids.
 */
package kd.tmc.cff.opplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.common.enums.AppTypeEnum;

/**
 * 体系删除资金预测引用（deletecffref）：资金计划应用也在使用的体系只去掉资金预测应用，
 * 其 id 以逗号分隔放入 systemIdListFromFPM 返回，列表插件删除其余体系
 */
public class BodySysDeleteCffRefOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<String> systemIdListFromFPM = new ArrayList<>();
        for (DynamicObject system : e.getDataEntities()) {
            // Copied into an ArrayList because the Arrays.asList view is fixed-size and remove
            // would throw.
            List<String> apps = new ArrayList<>(Arrays.asList(system.getString("apptype").split(",")));
            if (!apps.contains(AppTypeEnum.FPM.getCode())) {
                continue;
            }
            // remove drops the first matching code and returns false if there is none; such a
            // system is not saved but is still reported.
            if (apps.remove(AppTypeEnum.CFF.getCode())) {
                system.set("apptype", String.join(",", apps));
                system.set("apptypevalue", system.getInt("apptypevalue") - AppTypeEnum.CFF.getValue());
                SaveServiceHelper.save(new DynamicObject[]{system});
            }
            systemIdListFromFPM.add(String.valueOf(system.getPkValue()));
        }
        if (!systemIdListFromFPM.isEmpty()) {
            // Set only when at least one id was collected; ids are joined like 101,205.
            getOperationResult().getCustomData().put("systemIdListFromFPM", String.join(",", systemIdListFromFPM));
        }
    }
}

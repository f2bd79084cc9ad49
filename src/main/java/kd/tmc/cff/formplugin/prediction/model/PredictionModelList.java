/*
 * List plugin for prediction models. setFilter saves the user's body-system filter value in the
 * page cache and limits rows to systems the user is authorized for. Before "new" or
 * "listoneclickadd", the plugin cancels if no system is chosen or if that system already has a
 * model. After "listoneclickadd", it creates a model through the "oneclickadd" operation using the
 * cached system id, shows its name and refreshes the list. The cache key
 * "cache:predictionmodel:bodysys:id" is the shared state, so setFilter must have run before these
 * operations for the checks to see a value.
 */
package kd.tmc.cff.formplugin.prediction.model;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.QFilterUtil;
import kd.tmc.cff.utils.SystemIdUtil;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 预测模型列表插件
 */
public class PredictionModelList extends CffBaseFilterPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 添加一个缓存，后续一键新增时使用
        QFilter qFilterByKey = QFilterUtil.getQFilterByKey(qFilters, "bodysys.id");
        // Stores null when the user set no body-system filter. The value is overwritten on every
        // filter pass.
        this.getPageCache().put("cache:predictionmodel:bodysys:id", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);

        // 过滤有权限的体系
        List<Long> modelIdList = getAuthBodySystemIds();
        // Added after the user's filter has been read, so the cached value reflects only the
        // user's choice and not this authorization filter.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "new":
            // Both operation keys share the same two checks. When no system is cached, the first
            // check cancels and shows its tip, and the second returns early, so only one message
            // appears.
            case "listoneclickadd":
                // 校验体系过滤是否存在，不存在则不允许
                checkBodySysIfNeedCancel(args);
                // 校验同一个体系仅能存在一个预测模型
                validatePredictionModelMaxSize(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch(opKey) {
            case "listoneclickadd":
                // 一键新增
                oneClickAdd();
                break;
            default:
                break;
        }
    }

    /**
     * 一键新增
     */
    private void oneClickAdd() {
        // 获取之前的体系过滤条件
        String bodySysId = this.getPageCache().get("cache:predictionmodel:bodysys:id");

        OperateOption operateOption = OperateOption.create();
        // Passes the cached system id to the server operation as the variable "bodysys.id",
        // because the new object carries no system of its own.
        operateOption.setVariableValue("bodysys.id", bodySysId);
        // 新增
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cff_predictionmodel");
        // A fresh, empty cff_predictionmodel object is the only data sent to the operation.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("oneclickadd",
                "cff_predictionmodel", new DynamicObject[]{ dynamicObject }, operateOption);

        if (operationResult.isSuccess()) {
            // Only one object was submitted, so the first success key is the new bill. Its name is
            // loaded for the tip.
            Object newBillId = operationResult.getSuccessPkIds().get(0);
            DynamicObject newBillDy = BusinessDataServiceHelper.loadSingleFromCache(newBillId, "cff_predictionmodel", "name");
            // 提示成功
            this.getView().showTipNotification(String.format(ResManager.loadKDString("预测模型“%1$s”新增成功。", "PredictionModelList_0", "tmc-cff-formplugin", new Object[0]), newBillDy.getString("name")));

            // 刷新
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 校验体系过滤是否存在，不存在则不允许
     * @param args BeforeDoOperationEventArgs
     */
    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs args) {
        // Reads the value written by setFilter. An empty value means no body-system filter is in
        // effect.
        String modelId = this.getPageCache().get("cache:predictionmodel:bodysys:id");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系过滤条件。", "PredictionModelList_1", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 校验体系下的预测模型数据行数
     * 一个体系仅能存在一个预测模型
     * @param args BeforeDoOperationEventArgs
     */
    private void validatePredictionModelMaxSize(BeforeDoOperationEventArgs args) {
        String systemIdStr = this.getPageCache().get("cache:predictionmodel:bodysys:id");
        if (EmptyUtil.isEmpty(systemIdStr)) {
            return;
        }
        // Finds every existing model whose bodysys equals the cached id; the filter panel's value
        // may be a bracketed list such as "[1001]", read as its first id.
        List<Object> existPredictionModelIds = QueryServiceHelper.queryPrimaryKeys(
                "cff_predictionmodel",
                new QFilter("bodysys", "=", SystemIdUtil.getSystemId(systemIdStr)).toArray(),
                null,
                -1
        );
        // Any existing model cancels the operation, which keeps at most one model per body system.
        if (EmptyUtil.isNoEmpty(existPredictionModelIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前体系已存在“预测模型”记录，请选择对应记录进行修改。", "PredictionModelPlugin_8", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }
}

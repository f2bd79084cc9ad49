/*
 * Lists analysis schemes, limits the rows to the body systems the user is permitted to see, and
 * guards the new operation. setFilter writes the value of the list's bodysys.id filter into the
 * page cache. beforeDoOperation later reads that cache entry and cancels new in three cases: no
 * system is filtered, the system has no prediction model, or five schemes already exist for that
 * system and its default model. After release or cancel release the list is refreshed.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.QFilterUtil;
import kd.tmc.cff.utils.SystemIdUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalyseSchemeList extends CffBaseFilterPlugin {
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

        /*
         * 1.首先判断列表页面是否弹出状态，如果否，则根据用户可查看的体系进行过滤
         */
        QFilter qFilterByKey = QFilterUtil.getQFilterByKey(qFilters, "bodysys.id");
        // Stores the filter value as a string, or null when there is no bodysys.id filter. This
        // entry is the only source the new-operation checks read, so it is rewritten on every
        // filter pass.
        this.getPageCache().put("cache:analysescheme:bodysys:id", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The permission filter is skipped only for a lookup list that already carries a
        // body-system filter. A normal list, or a lookup without that filter, is narrowed to the
        // permitted system ids.
        if (!formShowParameter.isLookUp() || null == qFilterByKey) {
            //查询当前用户有权限操作的体系id
            List<Long> modelIdList = this.getAuthBodySystemIds();
            qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "new":
                this.checkBodySysIfNeedCancel(args);
                // Both checks read the same cached id. The first cancels when that id is empty,
                // and the second then returns early without querying.
                this.validatePredictionModelMaxSchemeSize(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String key = op.getOperateKey();
        switch (key) {
            // Both release and cancel release fall through to the same refresh, so the list
            // reloads after either one.
            case "release":
            case "cancelrelease":
                // 需要刷新面板
                this.getView().invokeOperation("refresh");
        }
    }


    /**
     * 获取默认的预测模型。
     */
    private Long getDefaultPredictionModel(Long systemId) {
        if (EmptyUtil.isEmpty(systemId)) {
            return null;
        }
        // Asks for at most one primary key ordered by id ascending, so the default model is the
        // one with the smallest id in the system; for example, models 12 and 7 give 7.
        List<Object> predictionModelPks = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel",
                new QFilter[]{new QFilter("bodysys", "=", systemId)}, "id asc", 1);
        if (EmptyUtil.isEmpty(predictionModelPks)) {
            return null;
        }
        return (Long) predictionModelPks.get(0);
    }


    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs args) {
        final String modelId = this.getPageCache().get("cache:analysescheme:bodysys:id");
        // An empty cache entry means the list has no body-system filter, so new is cancelled with
        // a tip.
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系过滤条件。", "PredictionModelList_1", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }


    /**
     * 规则描述：一个体系只允许创建5个分析方案
     * 校验点：在列表页单击新增时进行校验
     * 提示：操作失败，一个体系下最多可创建5个分析方案，请选择已有记录进行修改。
     */
    private void validatePredictionModelMaxSchemeSize(BeforeDoOperationEventArgs args) {
        //体系id
        String systemIdStr = this.getPageCache().get("cache:analysescheme:bodysys:id");
        // The empty case is left to checkBodySysIfNeedCancel, which has already cancelled the
        // operation.
        if (EmptyUtil.isEmpty(systemIdStr)) {
            return;
        }
        // The cached filter value may be a list such as "[101, 202]"; its first id is the system.
        Long systemId = SystemIdUtil.getSystemId(systemIdStr);
        Long predictModelId = this.getDefaultPredictionModel(systemId);
        if (EmptyUtil.isEmpty(predictModelId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("体系下不存在预测模型。", "AnalyseSchemeList_0", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Fetches the schemes of this system that are tied to its default prediction model.
        // Collecting their ids into a set counts each scheme once.
        DynamicObjectCollection existSchemeDyColl = QueryServiceHelper.query(
                "cff_analyse_scheme",
                String.join(",", "id", "predictionmodel.id"),
                new QFilter("bodysys", "=", systemId)
                        .and("predictionmodel", "=", predictModelId)
                        .toArray());
        Set<Long> existSchemeIdSet = existSchemeDyColl.stream()
                .map(schemeDy -> schemeDy.getLong("id"))
                .collect(Collectors.toSet());
        // With four existing schemes the new operation is allowed; with five or more it is
        // cancelled, and the message is filled in with the limit 5.
        if (existSchemeIdSet.size() >= 5) {
            String errorMsg = String.format(
                    ResManager.loadKDString("操作失败，一个体系下最多可创建%1$s个分析方案，请选择已有记录进行修改。",
                            "AnalyseSchemePlugin_11", "tmc-cff-formplugin", new Object[0]), 5);
            this.getView().showTipNotification(errorMsg);
            args.setCancel(true);
        }
    }
}

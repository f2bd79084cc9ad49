/*
 * Drives the prediction setting list: it limits rows to body systems and orgs the current user may
 * access, remembers which body system the list filter has chosen, and blocks the new operation
 * until that system has at least one enabled prediction model. setFilter writes the chosen system
 * id to the page cache under cache:predictionmodel:bodysys:id and doNewOp reads it back, so new
 * depends on a prior filter pass with a system selected.
 */
package kd.tmc.cff.formplugin.prediction;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.bean.UserAuthModel;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.DefaultModelHelper;
import kd.tmc.cff.utils.QFilterUtil;
import kd.tmc.cff.utils.SystemIdUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PredictSettingList extends CffBaseFilterPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Reports bodysys as the body system property for the inherited filter logic.
     */
    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected void initAuthSystems() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String appId = listShowParameter.getAppId();
        String entityId = listShowParameter.getBillFormId();
        // Caches the authorized system ids as JSON under authBodySystemIds and picks a default
        // system from them; currModelId is only replaced when it is empty, so an already chosen
        // system survives.
        List<Long> authModelIdList = ModelHelper.getSystemAuthScopeWithCheckManager(appId, entityId);
        getPageCache().put("authBodySystemIds", SerializationUtils.toJsonString(authModelIdList));
        Long systemId = DefaultModelHelper.getDefaultSystemIfExist(authModelIdList, appId);
        if (EmptyUtil.isNoEmpty(systemId) && EmptyUtil.isEmpty(currModelId)) {
            currModelId = systemId;
            this.getPageCache().put("currModelId", currModelId.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter qFilterByKey = QFilterUtil.getQFilterByKey(qFilters, "bodysys.id");
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String appId = listShowParameter.getAppId();
        String entityId = listShowParameter.getBillFormId();
        UserAuthModel userAuthModel = ModelHelper.getAuthScopeModelWithCheckManager(appId, entityId);
        List<Long> systemIds = userAuthModel.getSystemIds();
        List<Long> orgIds = userAuthModel.getOrgIds();
        // Adding 0 lets rows whose org is stored as 0 pass the in filter, alongside rows with no
        // org entry at all.
        orgIds.add(0L);
        // Without a bodysys.id value the list covers every authorized system; with one, access
        // depends only on whether that single system is authorized.
        if (EmptyUtil.isEmpty(qFilterByKey) || EmptyUtil.isEmpty(qFilterByKey.getValue())) {
            getPageCache().remove("cache:predictionmodel:bodysys:id");
            QFilter systemAuth = new QFilter("bodysys", "in", systemIds);
            QFilter orgFilter = new QFilter("orgentry.org", "is null", null).or(new QFilter("orgentry.org", "in", orgIds));
            systemAuth.and(orgFilter);
            qFilters.add(systemAuth);
        } else {
            getPageCache().put("cache:predictionmodel:bodysys:id", qFilterByKey.getValue().toString());
            Long bodySysId = SystemIdUtil.getSystemId(qFilterByKey.getValue().toString());
            // Starts as a condition that matches nothing ("1" != 1) and becomes one that matches
            // everything only for a non-zero system id the user is authorized for; e.g. an id not
            // in systemIds leaves the list empty. The org condition is added in both cases.
            QFilter authFilter = new QFilter("1", "!=", 1);
            if (!NumberUtils.equalsZero(bodySysId)) {
                boolean hasAuth = systemIds.contains(bodySysId);
                if (hasAuth) {
                    authFilter = new QFilter("1", "=", 1);
                }
            }
            QFilter orgFilter = new QFilter("orgentry.org", "is null", null).or(new QFilter("orgentry.org", "in", orgIds));
            authFilter.and(orgFilter);
            qFilters.add(authFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "new":
                doNewOp(args);
                break;
            default:
                break;
        }
    }

    private void doNewOp(BeforeDoOperationEventArgs args) {
        // The id comes only from the page cache written in setFilter, so creating requires that
        // setFilter has seen a system chosen; otherwise a tip is shown and the operation is
        // cancelled.
        long systemId = SystemIdUtil.getSystemId(getPageCache().get("cache:predictionmodel:bodysys:id"));
        if (EmptyUtil.isEmpty(systemId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "PredictSettingList_1", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Queries ids of enabled prediction models in that system; an empty result cancels
        // creation and points the user to model setup.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel",
                new QFilter[]{new QFilter("bodysys", "=", systemId),new QFilter("enable", "=", "1")},null,-1);
        if (EmptyUtil.isEmpty(ids)){
            this.getView().showTipNotification(ResManager.loadKDString("体系下暂无可用状态的预测模型，请先前往“资金预测>预测模型>预测模型”进行配置。", "PredictSettingList_0", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

}

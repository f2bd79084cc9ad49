/*
 * List plugin for the stock balance list that opens the balance fetch log list or starts a balance
 * fetch, depending on the operation run. Starting a fetch follows a fixed chain: the "fetchdata"
 * operation opens the cff_exec_fetchdata modal with a close callback tagged "fetchdata".
 * closedCallBack routes that tag to executeFetchData. executeFetchData refuses to run while a
 * recent progressing balance log exists, resolves the config and org ids, saves a progressing log
 * and dispatches a realtime FetchDataTask job carrying that log's id. When the list is shown as a
 * link-search child, its filter bar, filter-container filters and fetch, log and export buttons
 * are removed.
 */
package kd.tmc.cff.formplugin.stockbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.FetchBalanceDataParam;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.task.FetchDataTask;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.LinkSearchSubFormUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class StockBalanceReportList extends CffBaseFilterPlugin {

    /**
     * Two hours in milliseconds (2 × 60 × 60 × 1000 = 7,200,000); checkExecutingExist uses it as
     * the window within which a progressing log still blocks a new fetch.
     */
    private static final Long TWO_HOUR_MILLIS = 2 * 60 * 60 * 1000L;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Only when the show parameter marks this list as a link-search child; the keys passed to
        // setVisible must match control keys in the list layout or nothing is hidden.
        if (LinkSearchSubFormUtils.fromLinkSearchChild(formShowParameter)) {
            // 不显示过滤栏
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "exec_fetchdata", "exec_log", "bar_exportexpt", "bar_exportdetails");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // For a link-search child the filter-container filters are stripped from the event, so
        // only filters set elsewhere stay applied.
        if (LinkSearchSubFormUtils.fromLinkSearchChild(formShowParameter)) {
            LinkSearchSubFormUtils.removeListFilterContainerFilters(formShowParameter, e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs after the operation itself has finished; any other operation key falls through with
        // nothing extra done.
        switch (operateKey) {
            case "execlog":
                // 日志列表
                this.showExecuteLogList();
                break;
            case "fetchdata":
                // 执行取数的表单
                this.showExecuteFetchDataForm();
                break;
        }
    }

    private void showExecuteLogList() {
        // Opens cff_fetch_log in a new main tab limited to balance-type logs, the same logtype
        // that executeFetchData writes and checkExecutingExist reads.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cff_fetch_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("执行日志", "StockBalanceReportList_2", "tmc-cff-formplugin", new Object[0]));
        QFilter filter = new QFilter("logtype", "=", LogTypeEnum.BALANCE.getValue());
        showParameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(showParameter);
    }

    /**
     * <p>
     *     弹出用户配置设定信息
     * </p>
     */
    private void showExecuteFetchDataForm() {
        // The modal's returned object supplies startdate, enddate, type and org, which
        // executeFetchData reads.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cff_exec_fetchdata");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭弹框回调事件与处理方法绑定
        showParameter.setCloseCallBack(new CloseCallBack(this, "fetchdata"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        // The action id matches the tag given to the CloseCallBack in showExecuteFetchDataForm;
        // any other id is ignored.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "fetchdata":
                this.executeFetchData(closedCallBackEvent.getReturnData());
                break;
        }
    }

    private void executeFetchData(Object returnData) {
        // Null return data means the modal returned nothing, so no log is written and no job is
        // sent.
        if (returnData == null) {
            return;
        }
        // Stops when checkExecutingExist finds a recent progressing balance log; that method has
        // already shown the notification.
        if (checkExecutingExist()) {
            return;
        }
        DynamicObject execInfo = (DynamicObject) returnData;
        // 构建取数计算参数
        Date startDate = execInfo.getDate("startdate");
        Date endDate = execInfo.getDate("enddate");
        List<Long> configIds = new ArrayList<>(10);
        String type = execInfo.getString("type");
        if (EmptyUtil.isNotEmpty(type)) {
            // type holds comma-separated config ids and empty pieces are skipped, so "11,,12,"
            // gives [11, 12].
            configIds = Arrays.stream(type.split(",")).filter(StringUtils::isNotEmpty).map(Long::valueOf).collect(Collectors.toList());
        }
        List<Long> orgIds = new ArrayList<>(64);
        DynamicObjectCollection dynamicObjectCollection = execInfo.getDynamicObjectCollection("org");
        String entityId = "cff_stockbalance";
        String appId = AppTypeEnum.CFF.getCode();
        String bizAppId = "47150e89000000ac";
        String permItemId = "08";
        // Org ids come from the modal's org multi-select (each entry's fbasedataid, nulls dropped,
        // duplicates removed); with none selected they fall back to the orgs the current user may
        // access.
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            orgIds = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            long userId = RequestContext.get().getCurrUserId();
            // Permission lookup for the current user on cff_stockbalance in the cff app, using the
            // permission item and business app ids set above.
            HasPermOrgResult userPermOrgResult = ModelHelper.getUserPermOrgResult(userId, permItemId, appId, entityId, bizAppId);
            if (! userPermOrgResult.hasAllOrgPerm()) {
                // 配置有权限的核算组织
                orgIds = userPermOrgResult.getHasPermOrgs();
            } else {
                // With permission on all orgs, every enabled org with fisbankroll set is used; if
                // none match, orgIds stays empty and is sent as is.
                QFilter filter = new QFilter("enable", "=", "1");
                filter.and(new QFilter("fisbankroll", "=", "1"));
                List<Object> bosOrg = QueryServiceHelper.queryPrimaryKeys("bos_org", filter.toArray(), null, -1);
                if (bosOrg.size() > 0) {
                    orgIds = bosOrg.stream()
                            .map(Long.class::cast)
                            .collect(Collectors.toList());
                }
            }
        }
        // 插入一条执行中的日志，执行完成后在更新
        DynamicObject fetchDataLog = TmcDataServiceHelper.newDynamicObject("cff_fetch_log");
        fetchDataLog.set("creator", RequestContext.get().getCurrUserId());
        fetchDataLog.set("createtime", DateUtils.getCurrentTime());
        fetchDataLog.set("execstatus", FetchLogExecStatusEnum.PROGRESSING.getValue());
        fetchDataLog.set("logtype", LogTypeEnum.BALANCE.getValue());
        // Stays 0 when the save reports no success ids; the job is still dispatched with that id.
        Long logId = 0L;
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "cff_fetch_log", new DynamicObject[]{fetchDataLog}, OperateOption.create());
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (EmptyUtil.isNoEmpty(successPkIds)) {
            logId = (Long) successPkIds.get(0);
        }
        FetchBalanceDataParam fetchBalanceDataParam = new FetchBalanceDataParam();
        fetchBalanceDataParam.setBeginDate(startDate).setEndDate(endDate).setConfigIds(configIds)
                .setFetchDataLog(new FetchDataLogBean().setId(logId))
                .setOrgIds(orgIds);
        Map<String, Object> paramMap = new HashMap<>(2);
        // The whole parameter object travels as JSON under this key in the job's params, so the
        // dates, config ids, org ids and log id reach FetchDataTask as one value.
        paramMap.put("stockBalanceDataParam", SerializationUtils.toJsonString(fetchBalanceDataParam));
        JobInfo job = new JobInfo();
        // A REALTIME job with a fresh id, run as the current user; the fetch itself runs in that
        // job, which is why the tip that follows tells the user to query later.
        job.setJobType(JobType.REALTIME);
        job.setId(Uuid16.create().toString());
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setTaskClassname(FetchDataTask.class.getName());
        job.setParams(paramMap);
        job.setAppId(AppTypeEnum.CFF.getCode());
        JobClient.dispatch(job);
        this.getView().showTipNotification(ResManager.loadKDString("已从设定的条件中执行取数，请稍后查询。", "StockBalanceReportList_1", "tmc-cff-formplugin", new Object[0]));
    }

    private boolean checkExecutingExist() {
        // Reads only the most recently modified balance log (modifytime desc, limit 1), so older
        // logs never block a fetch.
        DynamicObjectCollection executeRecord = QueryServiceHelper.query("cff_fetch_log", String.join(",", "execstatus", "modifytime"), new QFilter[] {
                new QFilter("logtype", "=", LogTypeEnum.BALANCE.getValue())
        }, "modifytime desc", 1);
        if (EmptyUtil.isEmpty(executeRecord)) {
            return false;
        }
        DynamicObject dynamicObject = executeRecord.get(0);
        // Only a progressing status can block; any other status on the latest log returns false.
        // Example: a log modified at 10:00 gives a limit of 12:00, so at 11:30 the fetch is
        // refused and at 12:01 it proceeds.
        if (FetchLogExecStatusEnum.PROGRESSING.getValue().equals(dynamicObject.getString("execstatus"))) {
            Date modifyTime = dynamicObject.getDate("modifytime");
            Date now = new Date();
            Date limitTime = new Date(modifyTime.getTime() + TWO_HOUR_MILLIS);
            if (now.after(limitTime)) {
                // 状态还是执行中，但是修改时间已经超过2小时（日志单据正常情况下，只要执行了任务，修改时间就一定会变更），就认为该记录已经是历史脏数据
                return false;
            } else {
                // 状态是执行中，且修改时间距现在未超过2小时，提示不能执行取数
                this.getView().showTipNotification(ResManager.loadKDString("取数失败，存在正在执行的取数任务，请结束后再试。",
                        "StockBalanceReportList_3",
                        "tmc-cff-formplugin",
                        new Object[0]));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        // Clears the default value of the org.id common filter so the list opens with no org
        // preselected; other columns keep their defaults.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (filterColumn.getFieldName().equals("org.id")) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * Empty override: the base class version is not called, so no F7 filtering is added here for
     * filter-container selections.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

}

/*
 * Drives the forecast detail list by narrowing it to the body systems and org members the user is
 * authorized for. The current system is tracked in the field currModelId and mirrored in the page
 * cache under "currModelId". initAuthSystems picks a default system, and filterSearchClickEvent
 * updates it when the user picks another. initFilterItem then rebuilds the org filter combo for
 * that system and caches the authorized org ids, which setFilter and the org F7 lookup reuse.
 * Toolbar operations open the edit page, the forecast fetch log, or a modal sync form; when that
 * form closes, its result launches a real-time sync job.
 */
package kd.tmc.cff.formplugin.forecast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.task.SyncForecastDataTask;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.DefaultModelHelper;
import kd.tmc.cff.utils.FetchLogUtils;
import kd.tmc.cff.utils.JobUtils;
import kd.tmc.cff.utils.LinkSearchSubFormUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测数据查询列表
 */
public class ForecastDetailList extends CffBaseFilterPlugin {

    /**
     * Prefix that filterSearchClickEvent uses to recognise the body-system field among the custom
     * filter entries.
     */
    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Editing works on one record only, so the operation is cancelled when several rows are
        // selected. With zero rows it proceeds, and showModifyPage then opens nothing.
        if ("opmodify".equals(operateKey) && this.getSelectedRows().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据。", "ForecastDetailList_0", "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "syncdata":
                showSyncDataForm();
                break;
            case "viewlog":
                showExecuteLogList();
                break;
            case "opmodify":
                showModifyPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // When the list is embedded as a link-search child, the filter container and the sync,
        // delete, disable and log toolbar items are hidden.
        if (LinkSearchSubFormUtils.fromLinkSearchChild(formShowParameter)) {
            this.getView().setVisible(false, "filtercontainerap", "barsyncdata", "tbldel", "tbldisable","baritemap1","barviewlog","baritemap");
        }
    }

    private void showModifyPage() {
        BillShowParameter parameter = new BillShowParameter();
        // Nothing opens without a selection. Otherwise the first selected row opens, and
        // beforeDoOperation has already rejected selections of more than one row.
        if (EmptyUtil.isNoEmpty(this.getSelectedRows())) {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setFormId("cff_forecast_detail");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setPkId(this.getSelectedRows().get(0).getPrimaryKeyValue());
            this.getView().showForm(parameter);
        }
    }

    /**
     * Only the bill number link is taken over. Default handling is cancelled and the row opens in
     * view mode in a new tab, while other hyperlink fields keep their default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = e.getCurrentRow();
            Object pkId = currentRow.getPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(pkId);
            showParameter.setFormId("cff_forecast_detail");
            this.getView().showForm(showParameter);

        }

    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The "syncdata" action id matches the CloseCallBack registered in showSyncDataForm, so
        // only the sync dialog's result starts a sync.
        if (StringUtils.equals(actionId, "syncdata")) {
            executeSyncData(returnData);
        }
    }

    private void showSyncDataForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cff_data_sync");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id given here is what routes the dialog's return data into closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "syncdata"));
        this.getView().showForm(showParameter);
    }

    private void showExecuteLogList() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cff_fetch_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Restricts the opened log list to forecast-type fetch logs, which matches the log type
        // executeSyncData creates.
        QFilter filter = new QFilter("logtype", "=", LogTypeEnum.FORECAST.getValue());
        showParameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(showParameter);
    }

    private void executeSyncData(Object returnData) {
        // Returns silently if the dialog returned nothing or if no current system has been cached
        // yet by initAuthSystems or filterSearchClickEvent.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        String systemCache = getPageCache().get("currModelId");
        if (EmptyUtil.isEmpty(systemCache)) {
            return;
        }
        Long systemId = Long.valueOf(systemCache);
        DynamicObject returnInfo = (DynamicObject) returnData;
        Date startDate = returnInfo.getDate("startdate");
        Date endDate = returnInfo.getDate("enddate");
        // An empty subject or model selection in the dialog means every enabled member of the
        // current system (see getSubjects and getPredictionModels).
        List<Long> subjectIds = getSubjects(returnInfo.getDynamicObjectCollection("subjects"), systemId);
        List<Long> predictionModelIds = getPredictionModels(returnInfo.getDynamicObjectCollection("predictionmodels"),
                systemId);
        // The log record is created before dispatch so that its id can travel inside the job
        // parameters, letting the task record its progress against it.
        DynamicObject log = FetchLogUtils.createLog(LogTypeEnum.FORECAST);
        SyncForecastDataParam syncForecastDataParam = new SyncForecastDataParam();
        syncForecastDataParam.setBeginDate(startDate).setPredictionModels(predictionModelIds)
                .setFetchDataLog(new FetchDataLogBean().setId(log.getLong("id"))).setEndDate(endDate).setSystemId(systemId)
                .setSubjects(subjectIds);
        // The whole parameter object is serialized to one JSON string under the key
        // "syncForecastDataParam", which the task has to read back under that same key.
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("syncForecastDataParam", SerializationUtils.toJsonString(syncForecastDataParam));
        JobUtils.dispatchRealTimeJob(SyncForecastDataTask.class.getName(), paramMap);
        // The job runs asynchronously, so the notification only tells the user to query again
        // later.
        this.getView().showTipNotification(ResManager.loadKDString("已从设定的条件中同步数据，请稍后查询。", "ForecastDetailList_1", "tmc-cff-formplugin", new Object[0]));
    }

    /**
     * Explicitly chosen models are read from the multi-basedata rows' "fbasedataid" references,
     * dropping null references and duplicates. For example, rows referencing 5, 5 and null give
     * [5]. Without a selection, the ids of all enabled cff_predictionmodel records of the system
     * are used instead.
     */
    private List<Long> getPredictionModels(DynamicObjectCollection predictionModel, Long systemId) {
        if (EmptyUtil.isNoEmpty(predictionModel)) {
            return predictionModel.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                    .map(dy -> dy.getPkValue()).map(Long.class::cast).distinct().collect(Collectors.toList());
        } else {
            QFilter[] qFilters = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and("bodysys.id", "=", systemId).toArray();
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel", qFilters, null, -1);
            return ids.stream().map(Long.class::cast).distinct().collect(Collectors.toList());
        }
    }

    /**
     * Follows the same pattern as getPredictionModels. With no selection, the fallback is every
     * enabled cff_membersubject of the subject dimension type that belongs to the system through
     * bodysysmanage.
     */
    private List<Long> getSubjects(DynamicObjectCollection subjectColl, Long systemId
    ) {
        if (EmptyUtil.isNoEmpty(subjectColl)) {
            return subjectColl.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                    .map(dy -> dy.getPkValue()).map(Long.class::cast).distinct().collect(Collectors.toList());
        } else {
            QFilter[] qFilters = new QFilter("bodysysmanage", "=", systemId).and("dimtype", "=", CffDimensionEnum.SUBJECT.getNumber())
                    .and("enable", "=", BaseEnableEnum.ENABLE.getValue()).toArray();
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_membersubject", qFilters, null, -1);
            return ids.stream().map(Long.class::cast).distinct().collect(Collectors.toList());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A link-search child drops the filter-container filters and returns early, so neither the
        // system nor the org restriction below is added.
        if (LinkSearchSubFormUtils.fromLinkSearchChild(formShowParameter)) {
            LinkSearchSubFormUtils.removeListFilterContainerFilters(formShowParameter, e);
            return;
        }

        List<QFilter> qFilters = e.getQFilters();
        // Takes the first non-null filter whose property starts with "bodysys", meaning the
        // body-system condition coming from the filter container.
        QFilter systemFilter = qFilters.stream()
                .filter(java.util.Objects::nonNull)
                .filter(i -> i.getProperty().startsWith("bodysys")).findFirst().orElse(null);

        if (systemFilter != null) {
            String property = systemFilter.getProperty();
            // Only a "bodysys.id" condition is handled. Its value is cached under a key separate
            // from "currModelId", and an extra "in" filter keeps the list within the authorized
            // systems from getAuthBodySystemIds.
            if ("bodysys.id".equals(property)) {
                if (EmptyUtil.isNoEmpty(systemFilter.getValue())) {
                    this.getPageCache().put("FORECAST_DETAIL_LIST_MODEL_CACHE_KEY", systemFilter.getValue().toString());
                }
                List<Long> modelIdList = getAuthBodySystemIds();
                qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
            }
        }
        // The org restriction is always added. Its ids come from the "authOrgIds" cache written by
        // initFilterItem, and the list is empty when that cache was never filled.
        String orgIdsStr = this.getPageCache().get("authOrgIds");
        List<Long> authOrgMemberIds = EmptyUtil.isNoEmpty(orgIdsStr) ? (List<Long>) SerializationUtils.fromJsonString(orgIdsStr, List.class) : new ArrayList<>(10);
        qFilters.add(new QFilter("org", "in", authOrgMemberIds));
    }

    @Override
    protected void initAuthSystems() {
        // Caches the authorized system ids as JSON under "authBodySystemIds". A default system is
        // adopted only when currModelId is still unset, so an existing choice is not overwritten.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String appId = listShowParameter.getAppId();
        String entityId = listShowParameter.getBillFormId();
        List<Long> authModelIdList = ModelHelper.getSystemAuthScopeWithCheckManager(appId, entityId);
        this.getPageCache().put("authBodySystemIds", SerializationUtils.toJsonString(authModelIdList));
        Long systemId = DefaultModelHelper.getDefaultSystemIfExist(authModelIdList, appId);
        if (EmptyUtil.isNoEmpty(systemId)&&EmptyUtil.isEmpty(currModelId)) {
            currModelId = systemId;
            this.getPageCache().put("currModelId", currModelId.toString());
        }
    }
    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {

        // Each custom filter entry holds lists under "FieldName" and "Value". Only the first
        // element of each is read, and an empty list yields an empty string.
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());
        String systemProp = getBodySystemProp();
        boolean systemIsChanged = Boolean.FALSE;
        // The cached system is read once, before the loop, so every entry is compared against the
        // system that was active before this search.
        String systemCache = getPageCache().get("currModelId");
        for (Map<String, List<Object>> map : customFilterList) {
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";

            // A non-empty value on the system field becomes the new current system and is saved as
            // the default for this app. For example, with "100" cached and "200" chosen,
            // systemIsChanged becomes true.
            if (systemProp != null && fieldName.startsWith(systemProp) && EmptyUtil.isNoEmpty(value)) {
                if (!Objects.equals(value, systemCache)) {
                    systemIsChanged = Boolean.TRUE;
                }
                currModelId = value;
                getPageCache().put("currModelId", currModelId.toString());
                DefaultModelHelper.save(Long.valueOf(value), this.getView().getFormShowParameter().getAppId());
            }
        }
        // 体系切换后清除依赖体系的维度、模型及组织过滤条件
        if (systemIsChanged) {
            customFilterList.removeIf(t -> (t.get("FieldName").size() > 0 && (t.get("FieldName").get(0).toString().startsWith(getDimensionProp())
                    || t.get("FieldName").get(0).toString().startsWith(getModalProp())
                    || t.get("FieldName").get(0).toString().startsWith("org"))));
        }
        // Rebuilds the filter items from the stored init args so the org combo reflects the
        // possibly new currModelId.
        initFilterItem(getInitArgs());
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        super.initFilterItem(args);

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("org")) {
                // With no current system the org column is emptied. The return leaves the whole
                // method, so any columns after it are not visited.
                if (currModelId == null) {
                    commonFilterColumn.setDefaultValue(null);
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                    return;
                }
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                String appId = listShowParameter.getAppId();
                String entityId = listShowParameter.getBillFormId();
                // Org members the user may use for this app and entity. When there are none, the
                // column is emptied and processing stops.
                List<Long> authOrgMemberIds = ModelHelper.getOrgAuthScopeWithCheckManager(appId, entityId);
                if (EmptyUtil.isEmpty(authOrgMemberIds)) {
                    commonFilterColumn.setDefaultValue(null);
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                    return;
                }
                //缓存组织授权范围
                this.getPageCache().put("authOrgIds", SerializationUtils.toJsonString(authOrgMemberIds));

                // Loads the members of the current system that are also in the authorized set.
                // Their level is fetched for the sort below.
                String selectFields = String.join(",", "id", "name", "level");
                DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("cff_member", selectFields, new QFilter[]{
                      new QFilter("bodysystem", "=", Long.valueOf(String.valueOf(currModelId)))
                        , new QFilter("id", "in", authOrgMemberIds)});

                // Combo items are set before the empty check, and they are reset to an empty list
                // if the query found nothing.
                commonFilterColumn.setComboItems(createComboItems(orgMemberColl));

                if (EmptyUtil.isEmpty(orgMemberColl)) {
                    commonFilterColumn.setDefaultValue(null);
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                    return;
                } else {
                    // The top-level member is the default, the smallest id among equal levels; for
                    // example, members (id 10, level 2) and (id 7, level 3) give the default "10".
                    DynamicObject defOrgMember = orgMemberColl.stream().sorted(Comparator.<DynamicObject>comparingInt(dy -> dy.getInt("level"))
                            .thenComparingLong(dy -> dy.getLong("id"))).findFirst().get();
                    commonFilterColumn.setDefaultValue(String.valueOf(defOrgMember.getLong("id")));
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Reloads the current system from the page cache. A missing or empty value becomes "-1",
        // so the Long.valueOf below always receives a parsable number.
        currModelId = this.getPageCache().get("currModelId");
        if (currModelId == null || kd.bos.orm.util.StringUtils.isEmpty(currModelId.toString())) {
            currModelId = "-1";
        }

        String fieldName = args.getFieldName();
        // The org F7 lookup offers only enabled org-dimension members of the current system that
        // are also in the authorized ids cached by initFilterItem.
        if (fieldName.startsWith("org")) {
            String orgIdsStr = this.getPageCache().get("authOrgIds");
            List<Long> authOrgMemberIds = EmptyUtil.isNoEmpty(orgIdsStr) ? (List<Long>) SerializationUtils.fromJsonString(orgIdsStr, List.class) : new ArrayList<>(10);
            List<QFilter> qFilterList=new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
            qFilterList.add(new QFilter("bodysystem", "=",  Long.valueOf(currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            qFilterList.add(new QFilter("id", "in", authOrgMemberIds));
            args.getQfilters().addAll(qFilterList);
        }

    }


}

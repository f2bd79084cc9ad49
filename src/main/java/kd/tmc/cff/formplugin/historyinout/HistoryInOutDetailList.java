/*
 * Drives the list view of historical income and expense details: it tracks the chosen body system,
 * narrows organization filters to members of that system, caps the business-date range, and routes
 * list operations to dialogs and background work. The shared state is the inherited currModelId
 * field plus page-cache keys: "systemCache" holds the last searched system, "currModelId" holds
 * the default system used by dialogs and F7 lookups, "authBodySystemIds" holds the permitted
 * systems, and "bodysys" holds the system filter value. Operations succeed first in
 * afterDoOperation and then open a form. That form's close callback then runs the real work: a
 * real-time sync job or a batchmodify operation on the selected rows.
 */
package kd.tmc.cff.formplugin.historyinout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.helper.HistoryInOutDetailHelper;
import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;
import kd.tmc.cff.business.task.SyncHistoryInOutDetailDataTask;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.LogTypeEnum;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.DefaultModelHelper;
import kd.tmc.cff.utils.FetchLogUtils;
import kd.tmc.cff.utils.JobUtils;
import kd.tmc.cff.utils.QFilterUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 历史收支明细列表插件
 */
public class HistoryInOutDetailList extends CffBaseFilterPlugin {

    /**
     * 过滤搜索：记录所选系统，系统变化时清除组织过滤条件，并重新初始化过滤面板。
     *
     * @param event 过滤搜索事件
     */
    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
        // The base handling runs before the custom filter values are read, so any base changes to
        // the event are already in place.
        super.filterSearchClickEvent(event);
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        // When the panel sends no custom filters, an empty list is used, so the loop and the later
        // removal do nothing.
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());

        String systemProp = getBodySystemProp();
        boolean systemIsChanged = Boolean.FALSE;
        // This is the system from the previous search. Comparing against it, not against
        // currModelId, is what detects a change.
        String systemCache = getPageCache().get("systemCache");
        for (Map<String, List<Object>> filterMap : customFilterList) {
            // 1. 取出过滤条件值。
            List<Object> fieldNameList = filterMap.get("FieldName");
            List<Object> valueList = filterMap.get("Value");
            // When a condition has no field name or no value, the empty string is used, so the
            // startsWith checks below fail without an exception.
            String fieldName = (EmptyUtil.isNoEmpty(fieldNameList) ? filterMap.get("FieldName").get(0).toString() : "");
            String value = (EmptyUtil.isNoEmpty(valueList) ? filterMap.get("Value").get(0).toString() : "");

            // 2. 记录所选系统，并判断系统是否发生变化
            if (systemProp != null && fieldName.startsWith(systemProp) && EmptyUtil.isNoEmpty(value)) {
                if (!Objects.equals(value, systemCache)) {
                    systemIsChanged = Boolean.TRUE;
                }
                // The field and the cache are refreshed even when the value is unchanged, so both
                // always hold the latest searched system.
                this.currModelId = value;
                getPageCache().put("systemCache", currModelId.toString());
            }
        }
        if (systemIsChanged) {
            // Organization members are scoped to one system, so org conditions from the previous
            // system are dropped from this search when the system changes.
            customFilterList.removeIf(r -> EmptyUtil.isNoEmpty(r.get("FieldName")) && r.get("FieldName").get(0).toString().startsWith("org"));
        }
        // The panel is rebuilt so the organization combo reflects the system just recorded.
        initFilterItem(getInitArgs());
    }

    /**
     * 初始化过滤器，同步相关系统和组织的关系。
     *
     * @param args 过滤面板初始化参数类。
     */
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        super.initFilterItem(args);

        String systemCache = getPageCache().get("systemCache");
        // On the first initialization, the default system is seeded into "systemCache" so the
        // first search can tell whether the user switched systems.
        if (EmptyUtil.isEmpty(systemCache) && EmptyUtil.isNoEmpty(this.currModelId)) {
            getPageCache().put("systemCache", currModelId.toString());
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("org")) {
                // With no system chosen, the org column gets no items and no default, and the
                // method returns at once without visiting the remaining columns.
                if (currModelId == null) {
                    commonFilterColumn.setDefaultValue(null);
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                    return;
                }

                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                String appId = listShowParameter.getAppId();
                String entityId = listShowParameter.getBillFormId();
                // These are the organization member ids the user may see for this app and list
                // entity. An empty result also clears the column and returns.
                List<Long> authOrgMemberIds = ModelHelper.getOrgAuthScopeWithCheckManager(appId, entityId);
                if (EmptyUtil.isEmpty(authOrgMemberIds)) {
                    commonFilterColumn.setDefaultValue(null);
                    commonFilterColumn.setComboItems(new ArrayList<>(0));
                    return;
                }

                String selectFields = String.join(",", "id", "name", "level");
                // currModelId is turned into text and then parsed to Long, so it must be a Long or
                // numeric text here.
                DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("cff_member",
                        selectFields,
                        new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(String.valueOf(currModelId))),
                                new QFilter("id", "in", authOrgMemberIds)
                        });
                commonFilterColumn.setComboItems(createComboItems(orgMemberColl));
                // 默认取层级最高的组织，同层级取 id 最小者
                DynamicObject defOrgMember = orgMemberColl.stream()
                        .sorted(Comparator.<DynamicObject>comparingInt(dy -> dy.getInt("level"))
                                .thenComparingLong(dy -> dy.getLong("id"))).findFirst().orElse(null);
                commonFilterColumn.setDefaultValue(defOrgMember == null ? null : String.valueOf(defOrgMember.getLong("id")));
            }
        }
    }


    /**
     * 初始化有权限的系统，并设置默认系统。
     */
    @Override
    protected void initAuthSystems() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String appId = listShowParameter.getAppId();
        String entityId = listShowParameter.getBillFormId();
        // The permitted systems are cached as JSON so later requests can reuse the list without
        // asking the permission service again.
        List<Long> authModelIdList = ModelHelper.getSystemAuthScopeWithCheckManager(appId, entityId);
        getPageCache().put("authBodySystemIds", SerializationUtils.toJsonString(authModelIdList));
        // 获取缓存默认值，默认系统。
        Long systemId = DefaultModelHelper.getDefaultSystemIfExist(authModelIdList, appId);
        // A default system is applied only when none is selected yet, so an existing choice
        // survives re-initialization. It is also stored under "currModelId" for the dialogs and F7
        // lookups.
        if (EmptyUtil.isNoEmpty(systemId) && EmptyUtil.isEmpty(currModelId)) {
            this.currModelId = systemId;
            getPageCache().put("currModelId", currModelId.toString());
        }
    }

    /**
     * 单据链接点击事件
     *
     * @param args {@link HyperLinkClickArgs}
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (EmptyUtil.equals(fieldName, "sourcebillno")) {
            // Only the "sourcebillno" link is cancelled. Instead, the source bill of the clicked
            // row's primary key opens, while other hyperlinks keep their default behaviour.
            args.setCancel(true);

            BillList billListAp = this.getControl("billlistap");
            Long pkID = (Long) billListAp.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            HistoryInOutDetailHelper.showSourceBill(this.getView(), Collections.singletonList(pkID));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operations are only triggers. The UI opens here only after the operation reports
        // success, so a failed or missing result opens nothing.
        if (EmptyUtil.isNoEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                case "syncdata":
                    this.showSyncDataPage();
                    break;
                case "viewlog":
                    this.showExecuteLogList();
                    break;
                case "batchchange":
                    this.showModifyPage();
                    break;
                case "trackup":
                    this.trackUp();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // These action ids match the CloseCallBack ids set when the sync and batch-modify dialogs
        // are opened.
        if (EmptyUtil.equals(actionId, "syncdata")) {
            this.executeSyncData(returnData);
        } else if (EmptyUtil.equals(actionId, "batchchange")) {
            this.executeBatchModify(returnData);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // The system value is cached for later steps. When no system condition exists, the cached
        // value is cleared, so an old system never carries over.
        QFilter qFilter = QFilterUtil.containQFilterByKey(qFilters, "bodysys");
        if (qFilter != null) {
            if (Objects.nonNull(qFilter.getValue())) {
                getPageCache().put("bodysys", qFilter.getValue().toString());
            }
        } else {
            getPageCache().put("bodysys", null);
        }
        List<Long> modelIdList = getAuthBodySystemIds();
        // This condition is always added, so rows are always limited to the permitted systems
        // whatever the user filtered.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));

        // Validation runs last, on the full filter list. Its exception aborts the query.
        this.validateBizDateFilter(qFilters);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        // The system comes from the "currModelId" cache key, not "systemCache". When absent, "-1"
        // is used so the Long parsing below still succeeds.
        this.currModelId = getPageCache().get("currModelId");
        if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
            currModelId = "-1";
        }

        String fieldName = args.getFieldName();
        if (fieldName.startsWith("org")) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            // The org F7 lookup is limited to enabled members of the current system whose
            // dimension type is organization.
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            args.getQfilters().addAll(qFilterList);
        }
    }

    /**
     * 子类实现此方法，用于指定系统在列表主界面字段名称
     *
     * @return 系统字段
     */
    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    // 显示历史收支明细取数页面
    private void showSyncDataPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cff_histoy_data_sync");
        // The dialog receives the cached default system as "bodysys". Its close callback
        // "syncdata" later triggers executeSyncData.
        String systemCache = getPageCache().get("currModelId");
        showParameter.getCustomParams().put("bodysys", systemCache);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "syncdata"));
        this.getView().showForm(showParameter);
    }

    // 显示取数日志列表
    private void showExecuteLogList() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cff_fetch_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The log list opens pre-filtered to the historical income and expense log type only.
        QFilter filter = new QFilter("logtype", "=", LogTypeEnum.HISTORY_INOUT.getValue());
        showParameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(showParameter);
    }

    private void showModifyPage() {
        FormShowParameter parameter = new FormShowParameter();
        // With no selected rows, nothing opens, so the batch-modify callback never runs without a
        // selection.
        if (EmptyUtil.isNoEmpty(this.getSelectedRows())) {
            parameter.setFormId("cff_history_batch_modify");
        } else {
            return;
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String systemCache = getPageCache().get("currModelId");
        parameter.getCustomParams().put("bodysys", systemCache);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchchange"));
        this.getView().showForm(parameter);
    }

    private void trackUp() {
        // 获取所有选中的记录
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (EmptyUtil.isNoEmpty(selectedRows)) {
            // Primary keys are converted through their text form, so each key must be numeric or
            // parseLong throws.
            List<Long> selectedIdList = selectedRows.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .map(Object::toString)
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            HistoryInOutDetailHelper.showSourceBill(this.getView(), selectedIdList);
        }
    }

    /**
     * 校验业务日期的查询范围不超过1年
     */
    private void validateBizDateFilter(List<QFilter> qFilters) {
        for (QFilter filter : qFilters) {
            String property = filter.getProperty();
            // Only conditions on "bizdate" are checked. Other properties are skipped.
            if (!EmptyUtil.equals(property, "bizdate")) {
                continue;
            }
            Object value = filter.getValue();
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            // An empty bizdate value ends the whole scan (break), not just this condition.
            if (EmptyUtil.isEmpty(value)) {
                break;
            }

            boolean isOutOfRange;
            // A bizdate condition without a nested condition has only one bound, so it is treated
            // as exceeding the one-year limit.
            if (EmptyUtil.isEmpty(nests)) {
                isOutOfRange = true;
            } else {
                Date startDate = (Date) value;
                // The start date is the condition's own value. The end date is the value of its
                // first nested condition.
                Date endDate = (Date) nests.get(0).getFilter().getValue();
                // The range is rejected when the start date moved on by getNextYear falls before
                // the end date adjusted by getLastDay.
                isOutOfRange = DateUtils.getNextYear(startDate, 1).compareTo(DateUtils.getLastDay(endDate, 1)) < 0;
            }
            if (isOutOfRange) {
                throw new KDBizException(ResManager.loadKDString("“业务日期”查询范围不可超过1年，请重新选择后进行查询。", "HistoryInOutDetailList_0", "tmc-cff-formplugin", new Object[0]));
            }
        }
    }

    private void executeSyncData(Object returnData) {
        // A dialog closed without returning data, or a missing system id, leaves nothing to do.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        String systemCache = getPageCache().get("currModelId");
        if (EmptyUtil.isEmpty(systemCache)) {
            return;
        }
        Long systemId = Long.valueOf(systemCache);
        // The returned JSON must hold "startdate" and "enddate" as yyyy-MM-dd text, plus
        // "sourcebill", "org" and a Boolean "coverupdate". A missing key fails on toString or the
        // cast.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
        // 开始日期
        Date startDate = DateUtils.stringToDate(dataMap.get("startdate").toString(), "yyyy-MM-dd");
        // 结束日期
        Date endDate = DateUtils.stringToDate(dataMap.get("enddate").toString(), "yyyy-MM-dd");
        // 源单
        List<String> sourceBillIds = SerializationUtils.fromJsonString(dataMap.get("sourcebill").toString(), List.class);
        // 收支组织
        List<Long> orgIds = CffSerializeUtil.deserializeJson(dataMap.get("org").toString(), List.class);
        // 覆盖更新
        boolean coverUpdate = (boolean) dataMap.get("coverupdate");

        // 构造取数日志
        DynamicObject log = FetchLogUtils.createLog(LogTypeEnum.HISTORY_INOUT);
        SyncForecastDataParam syncForecastDataParam = new SyncForecastDataParam();
        syncForecastDataParam.setBeginDate(startDate)
                .setFetchDataLog(new FetchDataLogBean().setId(log.getLong("id")))
                .setEndDate(endDate)
                .setOrgIds(orgIds)
                .setSourceBillIds(sourceBillIds)
                .setCoverUpdate(coverUpdate)
                .setSystemId(systemId);
        Map<String, Object> paramMap = new HashMap<>(2);
        // The whole parameter object travels to the job as one JSON string under
        // "syncForecastDataParam".
        paramMap.put("syncForecastDataParam", SerializationUtils.toJsonString(syncForecastDataParam));
        // The job runs asynchronously, so the user is told to query again later rather than the
        // list being refreshed.
        JobUtils.dispatchRealTimeJob(SyncHistoryInOutDetailDataTask.class.getName(), paramMap);
        this.getView().showTipNotification(ResManager.loadKDString("已按取数规则进行历史收支明细的采集，请稍后查询。", "HistoryInOutDetailList_1", "tmc-cff-formplugin", new Object[0]));
    }

    private void executeBatchModify(Object returnData) {
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        // The rows used are those selected when the dialog closes.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .map(Object::toString)
                .map(Long::parseLong)
                .collect(Collectors.toList());
        String selectProperties = "id,modifytime,modifier,datamodified,billstatus,org,relateorg,entry,entry.currencymember,entry.currency," +
                "entry.subject,entry.custom1,entry.custom2,entry.custom3,entry.settlement,entry.company";
        // Only the listed header and entry fields are loaded for the selected records.
        DynamicObject[] historyDetails = TmcDataServiceHelper.load("cff_history_inout_dtl", selectProperties, new QFilter("id", "in", selectedIdList).toArray());
        OperateOption operateOption = OperateOption.create();
        // The dialog's result is passed unchanged to the batchmodify operation as the option
        // variable "batchModifyParam".
        operateOption.setVariableValue("batchModifyParam", returnData.toString());
        OperationResult result = TmcOperateServiceHelper.execOperate("batchmodify", "cff_history_inout_dtl", historyDetails, operateOption);
        // Only a successful result shows the message and refreshes the list to display the changed
        // values. A failure adds nothing here.
        if (EmptyUtil.isNoEmpty(result) && result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "HistoryInOutDetailList_2", "tmc-cff-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }
}

/*
 * Lists prediction records and restricts both the list and its filter panel to the user's
 * authorized body systems and org members for this app. initFilterItem loads that authorization,
 * caches the system and org id lists and the current system id in the page cache, and fills the
 * bodysys and org filter combos. setFilter later reads those cached lists to limit the query.
 * filterSearchClickEvent records a newly chosen system, drops org conditions when the system
 * changed, and rebuilds the filter items. The org F7 picker and the export hook also use the
 * current system and the cached org ids.
 */
package kd.tmc.cff.formplugin.predictionrecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.bean.UserAuthModel;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.formplugin.basesetting.CffBaseFilterPlugin;
import kd.tmc.cff.utils.DefaultModelHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PredictionRecordList extends CffBaseFilterPlugin {

    /**
     * Runs when the filter container is first built and again from filterSearchClickEvent, so it
     * must give correct combos for whatever currModelId currently holds.
     */
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        // 获取当前应用
        String appId = this.getView().getFormShowParameter().getAppId();
        // 获取业务实体
        String entityNumber = "cff_predictionrecord";
        // 获取当前用户在当前表单上的体系权限范围
        UserAuthModel userAuthModel = ModelHelper.loadAuthScopeBySystemBizType(appId, entityNumber);
        List<Long> systemIds = new ArrayList<>();
        Long systemId = null;
        List<Long> orgIds = new ArrayList<>();
        // With no authorization model or no system ids, nothing is cached, so setFilter later adds
        // its match-nothing condition and the list stays empty.
        if (EmptyUtil.isNoEmpty(userAuthModel) && EmptyUtil.isNoEmpty((Object) userAuthModel.getSystemIds())) {
            // 用户有可使用的体系
            systemIds = userAuthModel.getSystemIds();
            // 将可使用的体系缓存到页面缓存中
            getPageCache().put("authBodySystemIds", SerializationUtils.toJsonString(systemIds));
            // 获取可使用的组织信息
            orgIds = userAuthModel.getOrgIds();
            // Cached as JSON because setFilter and filterContainerBeforeF7Select run in later
            // requests and read the lists back from the page cache, not from these locals.
            getPageCache().put("authOrgIds", SerializationUtils.toJsonString(orgIds));
            // 获取用户的默认体系
            systemId = DefaultModelHelper.getDefaultSystemIfExist(systemIds,appId);
            // 如果默认体系不为空且当前体系为空，则赋值给当前体系
            if(EmptyUtil.isNoEmpty(systemId) && EmptyUtil.isEmpty(currModelId)){
                this.currModelId = systemId;
                getPageCache().put("currModelId",String.valueOf(systemId));
            }
        }
        // Only common filter columns are handled; fields are matched by prefix, so any column
        // whose name starts with "bodysys" or "org" is affected.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The bodysys combo is filled only when a default system exists; otherwise the column
            // keeps its own default value and items.
            if(fieldName.startsWith("bodysys") && EmptyUtil.isNoEmpty(systemId)){
                // 默认一个systemId的
                commonFilterColumn.setDefaultValue(systemId.toString());
                // Only systems in the authorized id list are loaded, so the combo offers exactly
                // the systems the user may use.
                Map<Object, DynamicObject> sysMap = TmcDataServiceHelper.loadFromCache("cff_bodysysmanage",
                        "id,name",
                        new QFilter[]{new QFilter("id", "in", systemIds)});
                commonFilterColumn.setComboItems(createComboItems(new ArrayList<>(sysMap.values())));
            } else if (fieldName.startsWith("org")) {
                commonFilterColumn.setDefaultValue(null);
                commonFilterColumn.setComboItems(new ArrayList<>(0));
                if (currModelId != null && !EmptyUtil.isEmpty(orgIds)) {
                    DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("cff_member", "id,name,level",
                            new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(String.valueOf(currModelId))).and("id", "in", orgIds)});
                    if (EmptyUtil.isEmpty(orgMemberColl)) {
                        continue;
                    }
                    commonFilterColumn.setComboItems(createComboItems(orgMemberColl));
                    // The default is the top-level member, the smallest id among equal levels;
                    // with an empty stream it would be null, but the empty case has already
                    // returned through the continue above.
                    DynamicObject defOrgMember = orgMemberColl.stream().sorted(Comparator.<DynamicObject>comparingInt(dy -> dy.getInt("level")).thenComparingLong(dy -> dy.getLong("id"))).findFirst().orElse(null);
                    commonFilterColumn.setDefaultValue(defOrgMember != null ? String.valueOf(defOrgMember.getLong("id")) : null);
                }
            }
        }
    }

    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        // A missing "customfilter" key yields an immutable empty list; the loop then does nothing
        // and removeIf has no element to remove.
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());
        String systemProp = getBodySystemProp();
        boolean systemIsChanged = Boolean.FALSE;
        String systemCache = getPageCache().get("currModelId");
        for (Map<String, List<Object>> map : customFilterList) {
            // Each condition map carries its field name and value as lists, and only their first
            // elements are read; an empty list becomes "".
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            // systemCache is read once before the loop, so every system condition is compared with
            // the system that was current before this search.
            if (systemProp != null && fieldName.startsWith(systemProp) && EmptyUtil.isNoEmpty(value)) {
                if (!Objects.equals(value, systemCache)) {
                    systemIsChanged = Boolean.TRUE;
                }
                // A blank system value is ignored, leaving the current system and the stored
                // default unchanged.
                this.currModelId = value;
                this.getPageCache().put("currModelId", this.currModelId.toString());
                // 把当前用户的默认体系进行切换
                DefaultModelHelper.save(Long.valueOf(value),this.getView().getFormShowParameter().getAppId());
            }
        }
        // Org conditions are removed only when the system really changed, because org members
        // belong to one system and an old org choice would not fit the new one.
        if(systemIsChanged){
            // 当前界面的体系发生了变化，过滤组织
            customFilterList.removeIf(t -> (t.get("FieldName").size() > 0) && (t.get("FieldName").get(0).toString().startsWith("org")));
        }
        // Rebuilding the filter items refills the org combo and its default for the system just
        // stored in currModelId.
        this.initFilterItem(this.getInitArgs());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filter runs first; the conditions below are then appended to the same list.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        List<QFilter> defQFilters = new ArrayList<>();
        // Both lists come from the page cache written by initFilterItem; each one is applied only
        // if it was cached.
        String orgIdsStr = getPageCache().get("authOrgIds");
        if (EmptyUtil.isNoEmpty(orgIdsStr)) {
            List<Long> authOrgMemberIds = SerializationUtils.fromJsonString(orgIdsStr, List.class);
            defQFilters.add(new QFilter("org", "in", authOrgMemberIds));
        }
        String systemIdsStr = getPageCache().get("authBodySystemIds");
        if (EmptyUtil.isNoEmpty(systemIdsStr)) {
            List<Long> authSystemIds = SerializationUtils.fromJsonString(systemIdsStr, List.class);
            defQFilters.add(new QFilter("bodysys", "in", authSystemIds));
        }
        // "1!=1" never matches, so a user with neither authorized orgs nor authorized systems sees
        // no rows.
        if(EmptyUtil.isEmpty(defQFilters)){
            qFilters.add(QFilter.of("1!=1"));
        }
        else{
            // The ispredict entry condition is added only together with at least one authorization
            // filter.
            qFilters.add(new QFilter("entryentity.ispredict","=",Boolean.TRUE));
            qFilters.addAll(defQFilters);
        }

    }

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("org")) {
            // The org picker is tied to the current system; a non-positive system id makes the
            // picker match nothing.
            long sysId = Long.parseLong(this.currModelId.toString());
            if(sysId <= 0L){
                args.getQfilters().add(QFilter.of("1!=1"));
                return;
            }
            // Candidates must be enabled org-dimension members of the current system and also
            // appear in the cached authorized org ids.
            QFilter qFilter = new QFilter("enable", "=", "1")
                    .and("bodysystem", "=", sysId)
                    .and(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            String orgIdsStr = getPageCache().get("authOrgIds");
            // With no cached org ids the "in" list is empty, so the picker offers no members.
            List<Long> orgMemberIds = EmptyUtil.isNoEmpty(orgIdsStr) ? SerializationUtils.fromJsonString(orgIdsStr, List.class) : new ArrayList<>();
            qFilter.and("id", "in", orgMemberIds);
            args.getQfilters().add(qFilter);
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed result ends here, so the detail view only opens after a successful
        // viewalldata operation.
        if (result == null || !result.isSuccess()) {
            //操作不成功提前出去
            return;
        }
        String opKey = args.getOperateKey();
        //查看所有数据
        if (opKey.equals("viewalldata")) {
            showPredictionRecord();
        }

    }

    private void showPredictionRecord(){
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row must be selected; zero or several rows only show a tip.
        if(selectedRows.size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。", "PredictionRecordList_0", "tmc-cff-formplugin", new Object[0]));
            return;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cff_predictionrecord");
        parameter.setPkId(primaryKeyValue);
        // The selected record opens read-only in a new main tab, with the custom param ispredict
        // passed to the detail form.
        parameter.setCustomParam("ispredict","ispredict");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }


    /**
     * The exported rows come from the query values and are changed in place, so each header keeps
     * only entry rows whose ispredict is true.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // 导出时只保留预测的分录行
        DynamicObject[] datas = e.getQueryValues();
        for (DynamicObject next : datas) {
            DynamicObjectCollection entryRows = next.getDynamicObjectCollection("entryentity");
            entryRows.removeIf(entryRow -> !entryRow.getBoolean("ispredict"));
        }
        e.setQueryValues(datas);
    }

}

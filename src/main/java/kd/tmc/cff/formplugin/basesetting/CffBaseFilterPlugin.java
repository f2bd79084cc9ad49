/*
 * Builds the combo items and F7 filters of a list's filter panel so that system, dimension,
 * currency and prediction-model choices stay within the currently selected system.
 * filterContainerInit fills the items once per filter mode through initFilterItem.
 * filterSearchClickEvent records a newly picked system and rebuilds the items.
 * filterContainerBeforeF7Select narrows F7 lists using the system id kept in the page cache. The
 * field currModelId and the page-cache keys carry the selected system and the permitted system ids
 * between these events. Subclasses pick the property prefixes and can prune rows through
 * filterDimItemsList.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.utils.DefaultModelHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * @Description
 * 列表过滤面板插件
 *
 */
public class CffBaseFilterPlugin extends AbstractTmcDyncListPlugin {
    /**
     * Kept from the last panel init so that filterSearchClickEvent can rebuild the items without a
     * fresh init event.
     */
    private FilterContainerInitArgs initArgs;

    /** 当前体系 ID */
    protected Object currModelId = null;
    /**
     * Page-cache keys. INIT_FLAG marks that the items were built for the filter mode stored under
     * FILTER_MODE.
     */
    protected static final String FILTER_MODE = "filterMode";
    protected static final String INIT_FLAG = "init";
    protected static final String INIT_FLAG_TRUE = "true";

    protected static final String BILL_FORM_ID_KEY = "billFormId";



    /**
     * Page-cache key for the selected system id, stored as a string and read back by
     * filterContainerBeforeF7Select and filterSearchClickEvent.
     */
    protected static final String CURRENT_MODEL_ID_KEY = "currModelId";

    // 默认过滤条件-币别、维度、现金流预测模型的属性名
    protected static final String DEFAULT_CURRENCY_PROPERTY = "currency";
    protected static final String DEFAULT_DIMENSION_PROPERTY = "dimension";
    protected static final String DEFAULT_PREDICTMODAL_PROPERTY = "predictionmodel";

    //有权限的体系
    protected static final String AUTH_BODY_SYSTEM_IDS = "authBodySystemIds";
    /**
     * Page-cache key that no code in this class reads or writes.
     */
    protected static final String AUTH_ORG_IDS = "authOrgIds";



    /**
     * Returns null by default, which turns off every system-column branch below; subclasses return
     * a field-name prefix to turn them on.
     */
    protected String getBodySystemProp(){
        return null;
    };
    protected String getCurrencyProp(){
        return DEFAULT_CURRENCY_PROPERTY;
    };
    protected String getDimensionProp(){
        return DEFAULT_DIMENSION_PROPERTY;
    };
    protected String getModalProp(){
        return DEFAULT_PREDICTMODAL_PROPERTY;
    };

    public FilterContainerInitArgs getInitArgs() {
        return initArgs;
    }

    /**
     * @description 获取实体名称
     */
    protected String getEntityName(){
        return null;
    };


    /**
     * 过滤面板初始化
     */
    public void filterContainerInit(FilterContainerInitEvent args) {
        // The wrapped args are stored before any check, so getInitArgs returns the latest event
        // even when the items are not rebuilt.
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(args);
        this.initArgs = initArgs;

        String filterMode = getFilterMode();
        // A change of filter mode clears the init flag, so the items are built again once for each
        // mode rather than once per page.
        if (!Objects.equals(this.getPageCache().get(FILTER_MODE), filterMode)) {
            getPageCache().remove(INIT_FLAG);
        }
        this.getPageCache().put(FILTER_MODE, filterMode);
        if (this.getPageCache().get(INIT_FLAG) == null) {
            this.getPageCache().put(INIT_FLAG, INIT_FLAG_TRUE);
            // 动态初始化[币别、维度]
            initFilterItem(initArgs);
        }
    }

    /**
     * Columns are matched by name prefix, so a field such as "currency.name" is handled as the
     * currency column.
     */
    protected void initFilterItem(FilterContainerInitArgs initArgs) {
        String systemProp = this.getBodySystemProp();
        String currencyProp = this.getCurrencyProp();
        String dimensionProp = this.getDimensionProp();
        String modalProp = this.getModalProp();
        // 如果配了体系高级筛选过滤，则需根据有权限的体系进行筛选
        List<FilterColumn> filterColumns = initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
        // Permitted systems are loaded only when the panel shows a system column; otherwise the
        // AUTH_BODY_SYSTEM_IDS cache stays unset and initModelItemsList would query with an empty
        // id list.
        FilterColumn systemColumn = filterColumns.stream().filter(f -> systemProp != null && f.getFieldName().startsWith(systemProp)).findFirst().orElse(null);
        if (systemColumn != null) {
            initAuthSystems();
        }

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        for (FilterColumn column : initArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) column;
            String fieldName = commonFilterColumn.getFieldName();
            if (systemProp != null && fieldName.startsWith(systemProp)) {  // 体系
                if (currModelId != null) {
                    // Any F7 view type leaves the loop at once, so no later column gets items or
                    // defaults.
                    if(Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7"))break;
                    // The stored system becomes the default only for a normal list, not for a
                    // lookup list.
                    if(!lookUp)commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                commonFilterColumn.setComboItems(initModelItemsList());
                continue;
            }
            if(fieldName.startsWith(dimensionProp)){
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (this.currModelId != null) {
                    // currModelId is a String when it comes from a search click or the cache, and
                    // a Long when it comes from initAuthSystems; either way the filter gets a
                    // Long, e.g. "1001" becomes 1001L.
                    qFilterList.add(new QFilter(String.join(".", new String[]{"bodysystem", "id"}), "=", currModelId instanceof String ? Long.valueOf((String)this.currModelId) : this.currModelId));
                    commonFilterColumn.setComboItems(initDimItemsList(qFilterList.toArray(new QFilter[0])));
                    continue;
                } else {
                    // With no selected system the column gets an empty list and the loop stops, so
                    // later columns keep whatever items they had.
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    break;
                }
            } else if (fieldName.startsWith(currencyProp)) {
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (this.currModelId == null) {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    break;
                }
                // currModelId.toString() handles both the String and the Long form before parsing.
                qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(this.currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
                commonFilterColumn.setComboItems(initMemberItemsList(qFilterList.toArray(new QFilter[0])));
            }

            // This is a separate if rather than part of the chain above, so a field whose name
            // matches the currency prefix is also checked against the model prefix.
            if(fieldName.startsWith(modalProp)){
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (this.currModelId != null) {
                    // Prediction models link to their system through "bodysys", not "bodysystem".
                    qFilterList.add(new QFilter(String.join(".", new String[]{"bodysys", "id"}), "=", currModelId instanceof String ? Long.valueOf((String)this.currModelId) : this.currModelId));
                    commonFilterColumn.setComboItems(initModalItemsList(qFilterList.toArray(new QFilter[0])));
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    break;
                }
            }
        }
    }

    /**
     * 初始化有权限的体系
     */
    protected void initAuthSystems(){
        // Permitted ids are cached as JSON so that later events can read them without querying
        // again.
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> authModelIdList = ModelHelper.getAuthModelId(appId);
        getPageCache().put(AUTH_BODY_SYSTEM_IDS, SerializationUtils.toJsonString(authModelIdList));
        Long systemId = DefaultModelHelper.getDefaultSystemIfExist(authModelIdList,appId);
        // A stored default system is applied only when no system is selected yet, so it never
        // replaces a choice the user has made.
        if(EmptyUtil.isNoEmpty(systemId) && EmptyUtil.isEmpty(currModelId)){
            currModelId = systemId;
            this.getPageCache().put(CURRENT_MODEL_ID_KEY, currModelId.toString());
        }
    }

    public void filterSearchClickEvent(SearchClickEvent args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();

        // Only the "customfilter" group is scanned; entries with an empty FieldName or Value list
        // are read as "".
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());
        String systemProp = this.getBodySystemProp();
        boolean systemIsChanged = Boolean.FALSE;
        // Read before the loop, so each system entry is compared with the value that was selected
        // before this click.
        String systemCache = this.getPageCache().get(CURRENT_MODEL_ID_KEY);
        for(Map<String, List<Object>> filterItem : customFilterList) {
            String fieldName = filterItem.get("FieldName").size() > 0 ? filterItem.get("FieldName").get(0).toString() : "";
            String value = filterItem.get("Value").size() > 0 ? filterItem.get("Value").get(0).toString() : "";
            // An empty system value changes nothing, so clearing the system field keeps the
            // previous system selected.
            if (systemProp != null && fieldName.startsWith(systemProp) && EmptyUtil.isNoEmpty(value)) {
                if(!Objects.equals(value,systemCache))systemIsChanged = Boolean.TRUE;
                // 缓存选中的体系 ID
                this.currModelId = value;
                getPageCache().put(CURRENT_MODEL_ID_KEY, currModelId.toString());
                // 存储该体系为默认体系
                DefaultModelHelper.save(Long.valueOf(value),this.getView().getFormShowParameter().getAppId());
            }
        }
        // When the system changes, dimension and model conditions are dropped from this search,
        // because their ids belong to the old system.
        if(systemIsChanged)customFilterList.removeIf(t -> t.get("FieldName").size() > 0 && (t.get("FieldName").get(0).toString().startsWith(this.getDimensionProp()) || t.get("FieldName").get(0).toString().startsWith(this.getModalProp())));
        // Rebuilds every column against the new system; this relies on filterContainerInit having
        // run first to set initArgs.
        this.initFilterItem(this.getInitArgs());
    }

    /**
     * 在过滤面板中，基础资料弹出F7面板的过滤条件监听事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String systemProp = this.getBodySystemProp();
        String currencyProp = this.getCurrencyProp();
        String dimensionProp = this.getDimensionProp();
        String modalProp = this.getModalProp();

        // Re-read from the cache because this field is not kept across requests; it always holds a
        // String here.
        this.currModelId = getPageCache().get(CURRENT_MODEL_ID_KEY);
        if (this.currModelId == null || StringUtils.isEmpty(this.currModelId.toString())) {
            // An empty selection becomes "-1", so the dimension, currency and model lists are
            // still filtered, by system id -1.
            this.currModelId = "-1";
        }

        String fieldName = args.getFieldName();
        if (systemProp != null && fieldName.startsWith(systemProp)) {  // 体系
            // The system F7 shows only the ids cached by initAuthSystems.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", getAuthBodySystemIds())));
        }

        if (fieldName.startsWith(dimensionProp)) {
            List<QFilter> qFilterList = new ArrayList(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter(String.join(".", new String[]{"bodysystem", "id"}), "=", currModelId instanceof String ? Long.valueOf((String) this.currModelId) : this.currModelId));
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith(currencyProp)) {  // 币别
            List<QFilter> qFilterList = new ArrayList(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(this.currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith(modalProp)) {
            List<QFilter> qFilterList = new ArrayList(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("bodysys", "=", currModelId instanceof String ? Long.valueOf((String) this.currModelId) : this.currModelId));
            args.getQfilters().addAll(qFilterList);
        }
    }

    /**
     * 初始化体系下拉
     */
    protected List<ComboItem> initModelItemsList() {
        String selectFields = String.join(",", new String[]{"id", "name"});
        // Rows are sorted by number and limited to the permitted systems.
        DynamicObjectCollection objColl = QueryServiceHelper.query("cff_bodysysmanage", selectFields,
                new QFilter("id", "in", getAuthBodySystemIds()).toArray(), "number");
        return createComboItems(objColl);
    }

    /**
     * 初始化维度下拉项
     */
    private List<ComboItem> initDimItemsList(QFilter[] qFilterArr) {
        // The caption comes from "cffname" rather than "name", so createComboItems is not used
        // here.
        String selectFields = String.join(",", new String[]{"id","cffname","basedata"});
        DynamicObjectCollection objColl = QueryServiceHelper.query("cff_dimension", selectFields,qFilterArr);
        // Passes through the subclass hook, so the list can be shorter than the query result.
        List<DynamicObject> finalDataList = filterDimItemsList(objColl);
        List<ComboItem> items = new ArrayList<>(objColl.size());
        for (DynamicObject obj : finalDataList) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("cffname")));
            item.setValue(obj.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * 初始化币别下拉
     */
    protected List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        String selectFields = String.join(",", new String[]{"id","name"});
        DynamicObjectCollection objColl = QueryServiceHelper.query("cff_member", selectFields, qFilterArr);
        return createComboItems(objColl);
    }


    /**
     * 初始化现金流预测模型下拉
     */
    protected List<ComboItem> initModalItemsList(QFilter[] qFilterArr) {
        String selectFields = String.join(",", new String[]{"id","name"});
        DynamicObjectCollection objColl = QueryServiceHelper.query("cff_predictionmodel", selectFields,qFilterArr);
        // Model rows pass through the same hook as dimensions; currency rows do not.
        List<DynamicObject> finalDataList = filterDimItemsList(objColl);
        return createComboItems(finalDataList);
    }


    /**
     * Each item uses "id" as its value and "name" as its caption, so the rows must carry both
     * fields.
     */
    protected List<ComboItem> createComboItems(List<DynamicObject> objColl){
        List<ComboItem> items = new ArrayList<>(objColl.size());
        for (DynamicObject obj : objColl) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("name")));
            item.setValue(obj.getString("id"));
            items.add(item);
        }
        return items;
    }


    /**
     * 用作子类覆盖
     * @param dbDataList 数据库里查询到的维度数据
     */
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList){
        return dbDataList;
    }


    /**
     * Returns "-1" when the list cache holds no filter mode.
     */
    protected String getFilterMode() {
        ListCache listCache = new ListCache(this.getPageCache());
        Integer filterMode = (Integer) listCache.getFilterMode().orElse(-1);
        return String.valueOf(filterMode);
    }

    /**
     * 获取所有有权限的体系 ID
     */
    protected List<Long> getAuthBodySystemIds(){
        String systemIds = this.getPageCache().get(AUTH_BODY_SYSTEM_IDS);
        // Returns a new empty list when nothing is cached.
        return EmptyUtil.isNoEmpty(systemIds) ? SerializationUtils.fromJsonString(systemIds, List.class) : new ArrayList<>(10);
    };

    protected void fillPageData() {}
}

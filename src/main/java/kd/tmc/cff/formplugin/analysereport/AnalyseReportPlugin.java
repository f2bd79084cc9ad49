/*
 * Runs the forecast analysis report page. The filter panel builds a query, a controller loads
 * either a spreadsheet report or a large-board view, and this class renders the results and
 * handles drill-down actions. Filter-field changes pass through propertyChanged into
 * initFilterColumn and its helpers, which fill defaults in a fixed order because each default
 * reads fields set before it. Searches and toolbar operations turn the filter into an
 * AnalyseReportQueryDTO through getQueryDTO and hand it to the controller, which is built with
 * this view. The page cache carries state between requests: the last rendered sheet size,
 * serialized cell metadata, per-tab refresh flags and a prediction-record marker.
 */
package kd.tmc.cff.formplugin.analysereport;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportLinkQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.MetricMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.helper.PeriodHelper;
import kd.tmc.cff.business.mvc.controller.analysereport.AnalyseReportController;
import kd.tmc.cff.business.mvc.view.analysereport.IAnalyseReportView;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.DimensionRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.OrgReportTypeEnum;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.helper.DownloadPermissionHelper;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.common.property.AnalyseReportProp;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.cff.formplugin.basesetting.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.cff.spread.command.SpreadCommandInvoker;
import kd.tmc.cff.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.cff.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.cff.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.cff.spread.utils.ExcelUtils;
import kd.tmc.cff.spread.widget.CellArea;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;
import kd.tmc.cff.spread.widget.SheetFrozenInfo;
import kd.tmc.cff.spread.widget.SpreadSelector;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.cff.spread.widget.style.AreasStyle;
import kd.tmc.cff.utils.DefaultModelHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分析报表插件类
 */
public class AnalyseReportPlugin extends AbstractSpreadPlugin implements SearchListener, IAnalyseReportView, TabSelectListener, BeforeF7SelectListener {

    /**
     * Created lazily by getOrCreateController and then reused for the life of the plugin instance,
     * so every query, export and drill-down on this page goes through the same controller, which
     * holds this plugin as its view.
     */
    private AnalyseReportController analyseReportController;


    /**
     * Always use this accessor rather than the field directly, because the field stays null until
     * the first call creates the controller with this plugin as its view.
     */
    public AnalyseReportController getOrCreateController() {
        if (analyseReportController == null)
            analyseReportController = new AnalyseReportController(this);
        return analyseReportController;
    }


    /**
     * Builds the spread command invoker on first use, bound to the current view and the spread
     * control key, and stores it in the inherited spreadContainer field so that later commands
     * target the same spreadsheet control.
     */
    @Override
    public SpreadCommandInvoker getSpreadCommandInvoker() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadCommandInvoker(this.getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    /**
     * Control key of the spreadsheet widget. Every spread command this page sends is addressed to
     * it through getSpreadCommandInvoker.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as the search listener, so that pressing search on the report
        // filter panel, or calling control.search() elsewhere in this class, ends up in
        // search(SearchEvent).
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this);
        // 初始化所有F7控件
        initF7Widget();
        // Listens for tab switches so hiddenByTab can toggle report-only toolbar buttons and
        // lazily reload whichever tab was marked stale by selectByTab.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // Applies the tab visibility rules once for the tab that is open at start, because no
        // tab-select event fires for the initial tab.
        hiddenByTab(tab.getCurrentTab());
        // Lets click() react to the predictbizdata field by opening the business simulation
        // dialog.
        addClickListeners("predictbizdata");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Keeps the result area hidden on a new page until a search passes the controller's
        // parameter check.
        this.getView().setVisible(false,  "analyseflexap");
        initCommand();
        // Looks up the remembered default analysis system for this app and report form. If none is
        // found, the page stays empty and every filter field is left for the user to pick.
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(getView().getFormShowParameter().getAppId(), "cff_analyse_report");
        if (EmptyUtil.isEmpty(systemId))
            return;
        // Sets the system before initFilterColumn runs, because that method and
        // initOrgDefaultValue read bodysystem back from the model.
        getModel().setValue("bodysystem", systemId);
        initFilterColumn(systemId);
        // Runs last because getOrgAuthScope reads the prediction model that initFilterColumn has
        // just defaulted.
        initOrgDefaultValue();
    }

    /**
     * 初始化右键菜单、工具栏
     */
    private void initCommand() {
        // Adds the three drill-down entries to the context menu and toolbar and removes paste-all,
        // copy and clear-contents. The drill-down entries lead to linkSearchForecastDetail,
        // linkSearchStockBalance and linkSearchAnalyseReport. updateReport calls this again after
        // each render.
        List<ContextMenuItemsEnum> extraItems = new ArrayList<>(4);
        extraItems.add(ContextMenuItemsEnum.LINK_SEARCH_FORECAST_DETAIL);
        extraItems.add(ContextMenuItemsEnum.LINK_SEARCH_STOCK_BALANCE);
        extraItems.add(ContextMenuItemsEnum.LINK_SEARCH_ANALYSE_REPORT);

        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.COPY);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        new InitialToolbarAndRightKeyItemGenerator(extraItems, hideItems)
                .generatorChain(getSpreadCommandInvoker())
                .execCommand();
    }

    /**
     * 组织默认取值取组织范围最上层的，且根据树层级和组织编码做了排序。
     */
    private void initOrgDefaultValue() {
        // Picks the default organization. The candidates are the permitted org ids intersected
        // with the prediction model's org scope; an empty result means no model or no permitted
        // org, and a tip appears only in the no-model case.
        List<Long> orgAuthScope = getOrgAuthScope();
        if (EmptyUtil.isEmpty(orgAuthScope)) {
            DynamicObject predictModel = (DynamicObject) getModel().getValue("predictmodel");
            if (EmptyUtil.isEmpty(predictModel))
                getView().showTipNotification(ResManager.loadKDString("请先配置体系下的预测模型。",
                        "AnalyseReportPlugin_6", "tmc-cff-formplugin", new Object[0]));
            return;
        }
        // bodysystem is dereferenced directly here. This is only reached after a non-empty auth
        // scope, which requires a prediction model and in practice a chosen system.
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysystem");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("cff_member", "id,number,level,sortcode",
                new QFilter[]{new QFilter("id", QCP.in, orgAuthScope)
                        , new QFilter("bodysystem", QCP.equals, bodySys.getLong("id"))});
        if (EmptyUtil.isEmpty(orgMemberColl))
            return;

        // Finds the shallowest tree level among the permitted members. The orElse(0) only matters
        // for an empty collection, which is already ruled out above.
        Integer minLevel = orgMemberColl.stream().map(i -> i.getInt("level"))
                .min(Comparator.comparing(i -> i)).orElse(0);
        // 根据树层级和组织编码排序
        Map<Integer, List<DynamicObject>> selectLevelMemberMap = orgMemberColl.stream().sorted(Comparator.comparing(i -> i.getString("sortcode")))
                .collect(Collectors.groupingBy(i -> i.getInt("level")));
        // The members were sorted by sortcode before grouping, so each level's list keeps that
        // order. For example, with members at levels 2, 2 and 3, the level-2 list holds the two
        // level-2 members in sortcode order and the first one is chosen.
        List<DynamicObject> minLevelOrgList = selectLevelMemberMap.get(minLevel);
        if (EmptyUtil.isEmpty(minLevelOrgList))
            return;

        // 加载组织维度默认成员
        getModel().setValue("predictorg", minLevelOrgList.get(0).getLong("id"));

    }

    /**
     * Handles the filter panel's search. It builds the query, lets the controller validate it, and
     * on failure hides the results. On success it reconciles the prediction-record marker and
     * loads whichever tab is active.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        AnalyseReportQueryDTO analyseReportQueryDTO = getQueryDTO(searchEvent);
        // If the check fails, the result area is hidden so that stale results from an earlier
        // query are not shown against the new filter.
        Boolean checkSuccess = getOrCreateController().beforeLoadParamCheck(analyseReportQueryDTO);
        if (!checkSuccess) {
            this.getView().setVisible(false, "analyseflexap");
            return;
        }

        Object record = this.getModel().getValue("predictionrecord");

        // The page cache entry is only a marker meaning "the last successful search included a
        // prediction record"; its stored value is never read.
        String recordCache = this.getPageCache().get("predictionrecord");
        // The record field was filled at the previous search but is empty now. The tip is shown
        // once and the marker is removed, so the next search without a record stays silent.
        if (record == null && EmptyUtil.isNoEmpty(recordCache)) {
            this.getView().showTipNotification(ResManager.loadKDString("预测对象范围发生了变化，本次查询结果不含AI智能预测分析数据。",
                    "AnalyseReportPlugin_22", "tmc-cff-formplugin", new Object[0]));
            this.getPageCache().remove("predictionrecord");
        }

        if (record != null)
            this.getPageCache().put("predictionrecord", "predictionrecord");

        // The switch for enabling AI prediction data is shown only while a record is selected.
        // Toggling it fires propertyChanged, which re-runs the search.
        this.getView().setVisible(record != null, "predictionrecordenable");
        selectByTab(analyseReportQueryDTO);
        this.getView().setVisible(true, "analyseflexap");
    }

    /**
     * Converts the report filter's stored values into an AnalyseReportQueryDTO. Callers pass null
     * to rebuild the query from the page's cached ReportQueryParam, as export, refresh-style
     * operations and tab reloads do; a SearchEvent supplies the parameter of the search being run.
     */
    private AnalyseReportQueryDTO getQueryDTO(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam;
        // Both a null event and an event with no parameter fall back to the cache keyed by page
        // id, so the DTO reflects the filter last committed to the report cache.
        if (null == searchEvent) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        } else {
            reportQueryParam = searchEvent.getRepotParam();
            if (Objects.isNull(reportQueryParam)) {
                reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
            }
        }
        // Filter items with null values are dropped, and a duplicate property name keeps its first
        // value. An unset field therefore comes back as a missing map entry, not a null value.
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream().filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
        // bodysystem, predictmodel, analysescheme, predictorg, periodtype, beginperiod, predictnum
        // and reportcurrency are dereferenced without null checks below, so those filter items
        // must carry values before this method is called.
        DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObject predictModel = (DynamicObject) filterItemMap.get("predictmodel");
        DynamicObject analyseScheme = (DynamicObject) filterItemMap.get("analysescheme");
        DynamicObject org = (DynamicObject) filterItemMap.get("predictorg");
        DynamicObject periodType = (DynamicObject) filterItemMap.get("periodtype");
        DynamicObject beginPeriod = (DynamicObject) filterItemMap.get("beginperiod");
        BigDecimal predictNum = (BigDecimal) filterItemMap.get("predictnum");
        // Stays null when no prediction currency is chosen; the DTO receives null, not an empty
        // list.
        List<Long> currencyIds = null;
        DynamicObjectCollection predictCurrencyColl = (DynamicObjectCollection) filterItemMap.get("predictcurrency");
        if (EmptyUtil.isNoEmpty(predictCurrencyColl)) {
            currencyIds = predictCurrencyColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }

        DynamicObjectCollection predictScopeColl = (DynamicObjectCollection) filterItemMap.get("predictperiodscope");
        List<Long> periodIds;
        if (EmptyUtil.isNoEmpty(predictScopeColl)) {
            periodIds = predictScopeColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        } else {
            // With no explicit period scope, the scope is recomputed from begin period and predict
            // number. That call also writes the predictperiodscope field as a side effect when it
            // finds periods.
            periodIds = this.setPeriodScopeByPredictNum();
        }
        DynamicObject reportCurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        String amountUnit = (String) filterItemMap.get("amountunit");
        DynamicObject exrateTable = (DynamicObject) filterItemMap.get("exratetable");
        Date exrateRateDate = (Date) filterItemMap.get("exchangeratedate");

        AnalyseReportQueryDTO analyseReportQueryDTO = new AnalyseReportQueryDTO();
        analyseReportQueryDTO.setSystemId(bodySystem.getLong("id"));
        analyseReportQueryDTO.setPredictModelId(predictModel.getLong("id"));
        analyseReportQueryDTO.setAnalyseSchemeId(analyseScheme.getLong("id"));
        analyseReportQueryDTO.setPredictOrgId(org.getLong("id"));
        analyseReportQueryDTO.setPredictOrgName(org.getString("name"));
        analyseReportQueryDTO.setPeriodTypeId(periodType.getLong("id"));
        analyseReportQueryDTO.setPeriodTypeName(periodType.getString("name"));
        analyseReportQueryDTO.setBeginPeriodId(beginPeriod.getLong("id"));
        // The filter stores the period count as a BigDecimal; intValue truncates any fraction.
        analyseReportQueryDTO.setPredictNum(predictNum.intValue());
        analyseReportQueryDTO.setPredictCurrencyId(currencyIds);
        analyseReportQueryDTO.setReportCurrencyId(reportCurrency.getLong("id"));
        analyseReportQueryDTO.setAmountUnit(amountUnit);
        // The exchange-rate table is optional, unlike the report currency, so it is guarded before
        // being read.
        if (EmptyUtil.isNoEmpty(exrateTable))
            analyseReportQueryDTO.setExrateTable(exrateTable.getLong("id"));
        analyseReportQueryDTO.setExchangeRateDate(exrateRateDate);
        analyseReportQueryDTO.setPredictPeriodScope(periodIds);

        // The cash-flow setting is read from the live model rather than the cached filter map.
        Object settingObj = this.getModel().getValue("cashflowsetting");
        if (EmptyUtil.isNoEmpty(settingObj)) {
            long settingId = ((DynamicObject) settingObj).getLong("id");
            analyseReportQueryDTO.setCashSettingId(settingId);
        }

        // Simulation data selected in the business-data dialog is stored as a JSON map in
        // predictbizdatabillno_TAG. The billNoList key holds bill numbers, and every other key
        // holds record ids.
        Map<String, List<Object>> selectIdMap = getPredictDataMap();
        if (EmptyUtil.isNoEmpty(selectIdMap)) {
            // Collects ids from every entry except billNoList and parses each value's string form
            // as a long. For example, a map holding billNoList ["B1"] and another key holding
            // [101, 102] gives ids [101, 102].
            List<Long> predictDataIds = selectIdMap.entrySet().stream()
                    .filter(i -> !i.getKey().equals("billNoList"))
                    .map(Map.Entry::getValue).flatMap(Collection::stream)
                    .map(i -> Long.parseLong(i.toString()))
                    .collect(Collectors.toList());
            analyseReportQueryDTO.setPredictDataIds(predictDataIds);

            // Takes only the billNoList entry, so the same example gives bill numbers ["B1"].
            List<String> predictDataBillNos = selectIdMap.entrySet().stream()
                    .filter(i -> i.getKey().equals("billNoList"))
                    .map(Map.Entry::getValue).flatMap(Collection::stream)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            analyseReportQueryDTO.setPredictDataBillNos(predictDataBillNos);
        }


        // The record id and the enable flag travel together. The flag is cast straight to boolean,
        // so it is only read when a record is present.
        DynamicObject record = (DynamicObject) getModel().getValue("predictionrecord");
        if (EmptyUtil.isNoEmpty(record)) {
            analyseReportQueryDTO.setPredictionRecordId(record.getLong("id"));
            boolean recordEnable = (boolean) getModel().getValue("predictionrecordenable");
            analyseReportQueryDTO.setPredictionRecordEnable(recordEnable);
        }

        return analyseReportQueryDTO;
    }

    /**
     * Cascades filter-field edits. Changing the system resets and re-defaults every dependent
     * field, changing period type or begin period recomputes the period count and scope, and other
     * fields clear the values that depend on them. Events whose value did not change are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change row is read; these filter fields are single header fields, not
        // entry rows.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        Object oldValue = changedata.getOldValue();
        // 新旧值相同直接过滤这次事件
        if (Objects.equals(newValue, oldValue)) {
            return;
        }
        // Each case handles one filter field; fields with no case here change nothing else.
        switch (key) {
            case "bodysystem":
                // Clearing the system leaves the dependent fields untouched; they are only reset
                // when a new system is chosen.
                if (EmptyUtil.isEmpty(newValue)) {
                    return;
                }
                // The dependent fields are cleared without firing change events, so their own
                // cases below do not run in the middle of the reset. predictnum goes back to 1.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictmodel", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "analysescheme", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exratetable", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictorg", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictcurrency", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reportcurrency", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "beginperiod", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "periodtype", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictperiodscope", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictnum", 1);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cashflowsetting", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictbizdata", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictbizdatabillno_TAG", null);
                DynamicObject bodySystem = (DynamicObject) newValue;
                long bodySystemId = bodySystem.getLong("id");
                // Remembers the newly chosen system as this app's default, so afterCreateNewData
                // preselects it the next time the page opens.
                DefaultModelHelper.save(bodySystemId, getView().getFormShowParameter().getAppId());
                // Re-defaults model, scheme, rate table, period type, begin period, count, scope
                // and currencies for the new system. The organization follows because it depends
                // on the model chosen here.
                initFilterColumn(bodySystemId);
                initOrgDefaultValue();
                break;
            case "periodtype":
                periodTypeChange(e);
                break;
            case "beginperiod":
                // A new begin period resets the count to the default for its period type and then
                // derives the scope from that count.
                setPredictNum();
                setPeriodScopeByPredictNum();
                break;
            case "predictnum":
                // If the count exceeds the limit for its period type, predictNumScopeCheck
                // restores the previous value and returns true, so the scope is not rebuilt from
                // the rejected number.
                if (predictNumScopeCheck(e))
                    return;
                setPeriodScopeByPredictNum();
                break;
            case "reportcurrency":
                if (EmptyUtil.isEmpty(newValue)) {
                    return;
                }
                // Cash-flow settings are matched to the report currency in beforeF7Select, so the
                // current setting is cleared whenever the report currency changes.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cashflowsetting", null);
                break;
            // 清除下业务数据编号
            case "predictbizdata":
                // When the simulation bill numbers are cleared, the JSON selection behind them is
                // dropped too, so getPredictDataMap no longer returns those ids.
                if (EmptyUtil.isEmpty(newValue)) {
                    getModel().setValue("predictbizdatabillno_TAG", null);
                }
                break;
            case "analysescheme":
                if (EmptyUtil.isEmpty(newValue))
                    return;
                // The default prediction currency comes from the scheme's page dimension layout,
                // so it is reloaded whenever the scheme changes.
                initCurrencyMember();
                break;

            case "predictorg":
                if (EmptyUtil.isEmpty(newValue))
                    return;
                // Simulation data is picked within the selected organization's scope (see click),
                // so a new organization discards the earlier selection.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictbizdata", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictbizdatabillno_TAG", null);
                break;
            case "predictionrecordenable":
                // Toggling AI record data re-runs the filter search at once, so the report
                // reflects the new flag.
                ReportFilter control = this.getControl("reportfilterap");
                control.search();
                break;
        }
    }

    // 设置预测期数值
    private void setPredictNum() {
        // Sets the default period count from the type of the chosen begin period. The type is read
        // from the begin-period member's own periodtype string, not from the periodtype filter
        // field.
        DynamicObject beginPeriod = (DynamicObject) getModel().getValue("beginperiod");
        if (EmptyUtil.isEmpty(beginPeriod)) {
            return;
        }

        // Returns silently when the begin period's type string matches no known PeriodType.
        PeriodType periodType = PeriodType.getByNumber(beginPeriod.getString("periodtype"));
        if (periodType == null)
            return;
        // The default counts are DAY 7, both week types 12, MONTH 6, QUARTER 4, HALF_YEAR 2, and
        // TEN_DAY and YEAR 3. Setting the value goes through the model, so the predictnum case in
        // propertyChanged runs as well.
        switch (periodType) {
            case DAY:
                getModel().setValue("predictnum", 7);
                break;
            case MONTH_WEEK:
            case YEAR_WEEK:
                getModel().setValue("predictnum", 12);
                break;
            case MONTH:
                getModel().setValue("predictnum", 6);
                break;
            case QUARTER:
                getModel().setValue("predictnum", 4);
                break;
            case HALF_YEAR:
                getModel().setValue("predictnum", 2);
                break;
            case TEN_DAY:
            case YEAR:
                getModel().setValue("predictnum", 3);
                break;
            default:
                break;
        }
    }

    // 预测类型变化
    private void periodTypeChange(PropertyChangedArgs changedArgs) {
        // Handles a new period type. It re-derives the begin period as the current period of that
        // type, then the count and scope. If no begin period is found, it clears the begin period
        // and resets the count to 1 without firing events.
        ChangeData changedata = changedArgs.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        Object oldValue = changedata.getOldValue();
        // 新旧值相同直接过滤这次事件
        if (Objects.equals(newValue, oldValue)) {
            return;
        }
        // bodysystem is read fresh from the model because initBeginPeriod needs it to query period
        // members.
        DynamicObject bodySystem = (DynamicObject) getModel().getValue("bodysystem");
        boolean initSuccess = initBeginPeriod(bodySystem);
        if (initSuccess) {
            setPredictNum();
            setPeriodScopeByPredictNum();
        } else {
            // Cleared without change events so the beginperiod case does not rebuild a scope from
            // an empty period.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "beginperiod", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "predictnum", 1);
        }
    }

    // 预测期数值校验
    private boolean predictNumScopeCheck(PropertyChangedArgs e) {
        // Enforces a maximum period count for the begin period's type. It returns true when the
        // value was rejected and restored, so the caller knows to skip the scope rebuild.
        boolean errorNum = false;
        ChangeData changedata = e.getChangeSet()[0];
        Object oldValue = changedata.getOldValue();
        // The new value is read from the model, which already holds it at this point; the change
        // row is used only for the previous value needed to roll back.
        BigDecimal predictNum = (BigDecimal) getModel().getValue("predictnum");
        BigDecimal maxPredictNum = BigDecimal.ONE;
        // With no begin period or an unknown type, nothing is checked and the value is accepted.
        DynamicObject beginPeriod = (DynamicObject) getModel().getValue("beginperiod");
        if (beginPeriod == null) {
            return errorNum;
        }
        PeriodType periodType = PeriodType.getByNumber(beginPeriod.getString("periodtype"));
        if (periodType == null)
            return errorNum;
        // The limits are DAY and both week types 15, MONTH and QUARTER 12, HALF_YEAR and YEAR 5,
        // TEN_DAY 9. Other types keep the default limit of 1.
        switch (periodType) {
            case DAY:
            case MONTH_WEEK:
            case YEAR_WEEK:
                maxPredictNum = new BigDecimal("15");
                break;
            case MONTH:
            case QUARTER:
                maxPredictNum = new BigDecimal("12");
                break;
            case HALF_YEAR:
            case YEAR:
                maxPredictNum = new BigDecimal("5");
                break;
            case TEN_DAY:
                maxPredictNum = new BigDecimal("9");
                break;
            default:
                break;
        }
        // Strictly greater than, so the limit itself is allowed. For example, a monthly begin
        // period with 13 periods fails (13 > 12), while 12 passes.
        if (NumberUtils.greaterThan(predictNum, maxPredictNum)) {
            errorNum = true;
            // The tip is shown only when the period type maps to an organization report type,
            // whose display name fills the first placeholder. The rollback happens either way.
            OrgReportTypeEnum orgReportTypeEnum = PeriodType.convertByNumber(periodType.getNumber());
            if (EmptyUtil.isNoEmpty(orgReportTypeEnum)) {
                String tips = ResManager.loadKDString("预测类型=“%1$s”，最多支持%2$s期，请确认。",
                        "AnalyseReportPlugin_2", "tmc-cff-formplugin", new Object[0]);
                getView().showTipNotification(String.format(tips, orgReportTypeEnum.getName(), maxPredictNum));
            }
            // Restores the old value through the model.
            getModel().setValue("predictnum", oldValue);
        }
        return errorNum;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The tab key drives both toolbar visibility and the lazy reload in hiddenByTab.
        String tabKey = tabSelectEvent.getTabKey();
        hiddenByTab(tabKey);
    }

    /**
     * Dispatches toolbar operations after the framework runs them. Export, cash-flow calculation
     * and the assistant rebuild the query from the cached filter through getQueryDTO(null), not
     * from unsaved edits in the panel.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "exportexcel":
                // Exports using the filter last stored in the report cache.
                getOrCreateController().export(getQueryDTO(null));
                break;
            // Both empty-row options reuse controlEmptyRow with the empty-value rows recorded in
            // the cached cell metadata.
            case "showemptyrow":
                controlEmptyRow(true);
                break;
            case "hideemptyrow":
                controlEmptyRow(false);
                break;
            // Triggers the filter panel's search, which comes back into search(SearchEvent) and
            // reloads the active tab.
            case "refresh":
                ReportFilter control = this.getControl("reportfilterap");
                control.search();
                break;
            case "print":
                this.getSpreadCommandInvoker().print();
                break;
            case "cashflowcalc":
                // Runs the same parameter check as search before recalculating, then reloads the
                // active tab while a loading mask is shown.
                AnalyseReportQueryDTO analyseReportQueryDTO = getQueryDTO(null);
                Boolean checkSuccess = getOrCreateController().beforeLoadParamCheck(analyseReportQueryDTO);
                if (!checkSuccess) {
                    break;
                }
                this.getView().showLoading(ResManager.getLocaleString("计算中，请稍候。", "AnalyseReportPlugin_12", "tmc-cff-formplugin"));
                selectByTab(analyseReportQueryDTO);
                this.getView().hideLoading();
                break;
            // Opens the AI forecast assistant; handleGPTSession decides whether a scheme must be
            // picked first.
            case "gptsession":
                handleGPTSession();
                break;
        }
    }

    /**
     * Finds the enabled AI prediction settings for the current system and period type that apply
     * to the selected organization. With one match it opens the assistant directly; with several
     * it shows a modal single-select list and continues in closedCallBack under the gptsession
     * action.
     */
    private void handleGPTSession() {
        AnalyseReportQueryDTO analyseReportQueryDTO = getQueryDTO(null);
        Boolean checkSuccess = getOrCreateController().beforeLoadParamCheck(analyseReportQueryDTO);
        if (!checkSuccess) {
            return;
        }
        Long systemId = analyseReportQueryDTO.getSystemId();
        Long predictOrgId = analyseReportQueryDTO.getPredictOrgId();
        Long periodTypeId = analyseReportQueryDTO.getPeriodTypeId();
        // Querying orgentry.org returns one row per organization entry of each setting, which is
        // why the ids are made distinct below.
        String prop = "id,orgentry.org";
        // Uses a row limit of -1, so all matching settings are returned.
        DynamicObjectCollection predictSettingColl = QueryServiceHelper.query("cff_predictsetting", prop,
                new QFilter[]{new QFilter("bodysys", QCP.equals, systemId)
                        , new QFilter("useperiodtype.fbasedataid.id", QCP.equals, periodTypeId)
                        , new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())}, null, -1);
        // No enabled setting for this system and period type: the tip names the organization and
        // period type and nothing opens.
        if (EmptyUtil.isEmpty(predictSettingColl)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%1$s尚未设置%2$s项下的智能预测方案，请先前往“预测模型>智能预测方案设置”进行设置。",
                            "AnalyseReportPlugin_19", "tmc-cff-formplugin", new Object[0])
                    , analyseReportQueryDTO.getPredictOrgName(), analyseReportQueryDTO.getPeriodTypeName()));
            return;
        }

        // A setting applies when its organization entry is empty, meaning no organization
        // restriction, or equals the selected organization. For example, rows (s1, empty), (s2,
        // org A) and (s2, org B) with org A selected give [s1, s2].
        List<Long> ids = predictSettingColl.stream().filter(i -> EmptyUtil.isEmpty(i.getLong("orgentry.org"))
                        || Objects.equals(i.getLong("orgentry.org"), predictOrgId))
                .map(i -> i.getLong("id")).distinct()
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(ids)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%1$s尚未设置%2$s项下的智能预测方案，请先前往“预测模型>智能预测方案设置”进行设置。",
                            "AnalyseReportPlugin_19", "tmc-cff-formplugin", new Object[0])
                    , analyseReportQueryDTO.getPredictOrgName(), analyseReportQueryDTO.getPeriodTypeName()));
            return;
        }

        // 只有一个方案时直接使用
        if (ids.size() == 1) {
            // A single applicable setting skips the picker and opens the assistant with it.
            openGPTSideBarByPredictSettingId(ids.get(0));
            return;
        }

        // Several settings match, so a standard F7 list of prediction settings is shown, limited
        // to the matched ids and to one selection.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("cff_predictsetting");
        showParameter.setFormId("bos_listf7");
        // Lookup mode makes the list return the selected rows to the caller through the close
        // callback instead of opening them.
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setF7Style(0);// 标准模式，默认为简洁模式
        showParameter.setHasRight(false);
        showParameter.setShowUsed(false);
        showParameter.setShowApproved(true);
        showParameter.setMultiSelect(false);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // The id filter keeps the picker to the settings that passed the organization test above.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, ids));
        // The gptsession action id routes the returned selection to closedCallBack, which opens
        // the assistant with the first selected row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "gptsession"));
        this.getView().showForm(showParameter);
    }


    /**
     * Narrows each filter field's selection list to values that fit the fields already chosen.
     * Most branches need a system first, and some also need a model, period type or report
     * currency. CffAssertUtil stops the lookup with the message when a required field is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject bodySystem = (DynamicObject) model.getValue("bodysystem");
        // System choices come from the app's authorization filter for this report form, which
        // includes the manager check.
        if (propKey.equals("bodysystem")) {
            QFilter systemAuthFilter = ModelHelper.getSystemAuthWithCheckManagerFilter(this.getView().getFormShowParameter().getAppId(),
                    "cff_analyse_report");
            showParameter.getListFilterParameter().setFilter(systemAuthFilter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("predictmodel")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            QFilter filter = new QFilter("bodysys", QCP.equals, bodySystem.getLong("id"));
            filter.and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("analysescheme")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            DynamicObject predictModel = (DynamicObject) model.getValue("predictmodel");
            CffAssertUtil.isNotNull(predictModel, ResManager.loadKDString("请先配置体系下的预测模型。",
                    "AnalyseReportPlugin_6", "tmc-cff-formplugin", new Object[0]));
            QFilter filter = new QFilter("bodysys.id", QCP.equals, bodySystem.getLong("id"));
            filter.and(new QFilter("predictionmodel", QCP.equals, predictModel.getLong("id")));
            filter.and(new QFilter("releasests", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            filter.and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("predictorg")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            List<Long> orgAuthScope = getOrgAuthScope();
            QFilter filter = new QFilter("bodysystem", QCP.equals, bodySystem.getLong("id"));
            filter.and(new QFilter("dimtype", QCP.equals, CffDimensionEnum.ORG.getNumber()));
            filter.and(new QFilter("id", QCP.in, orgAuthScope));
            filter.and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("periodtype")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            List<Object> reportTypeIds = bodySystem.getDynamicObjectCollection("applyrereportentry").stream()
                    .map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.in, reportTypeIds);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("beginperiod")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            DynamicObject reportType = (DynamicObject) model.getValue("periodtype");
            CffAssertUtil.isNotNull(reportType, ResManager.loadKDString("请先选择期间类型。",
                    "AnalyseReportPlugin_5", "tmc-cff-formplugin", new Object[0]));
            QFilter filter = new QFilter("bodysystem", QCP.equals, bodySystem.getLong("id"))
                    .and("dimtype", QCP.equals, CffDimensionEnum.PERIOD.getNumber())
                    .and("reporttype", QCP.equals, reportType.getLong("id"));
            filter.and("appid", QCP.equals, AppTypeEnum.CFF.getCode());
            // 可选期间的开始日期不晚于当前系统日期所属期间的后一期的开始日期
            Long beginPeriodId = getDefaultBeginPeriodId(bodySystem);

            // Asks for two periods starting at the default begin period. When two come back, the
            // second one's start date becomes the upper bound. For example, if today falls in
            // March, months starting after April are excluded.
            List<Dimension> periodDim = DimensionRepository.loadMainDimensionBySystemId(bodySystem.getLong("id"), DimensionType.PERIOD);
            if (EmptyUtil.isNoEmpty(periodDim)) {
                List<PeriodMember> nextPeriod = PeriodHelper.getPeriodScopeMemberByNum(periodDim.get(0), beginPeriodId, 2);
                if (EmptyUtil.isNoEmpty(nextPeriod) && nextPeriod.size() > 1) {
                    PeriodMember periodMember = nextPeriod.get(1);
                    filter.and("startdate", "<=", periodMember.getStartDate());
                }
            }

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("predictcurrency") || propKey.equals("reportcurrency")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            DynamicObject predictModel = (DynamicObject) model.getValue("predictmodel");
            CffAssertUtil.isNotNull(predictModel, ResManager.loadKDString("请先配置体系下的预测模型。",
                    "AnalyseReportPlugin_6", "tmc-cff-formplugin", new Object[0]));
            // 查询范围取模型币种
            PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(predictModel.getLong("id"));
            CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。",
                    "AnalyseReportPlugin_6", "tmc-cff-formplugin", new Object[0]));
            // An empty member scope leaves the filter at system level only.
            Set<Long> memberScopeByDimNumber = predictionModelDTO.getMemberScopeByDimNumber(CffDimensionEnum.CURRENCY.getNumber());
            QFilter filter = new QFilter("bodysystem", QCP.equals, bodySystem.getPkValue());
            if (EmptyUtil.isNoEmpty(memberScopeByDimNumber)) {
                filter.and(new QFilter("id", QCP.in, memberScopeByDimNumber));
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("exratetable")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            DynamicObject rateTable = bodySystem.getDynamicObject("ratetype");
            CffAssertUtil.isNotNull(rateTable, ResManager.loadKDString("当前体系未配置汇率表。",
                    "AnalyseReportPlugin_7", "tmc-cff-formplugin", new Object[0]));
            QFilter filter = new QFilter("id", QCP.equals, rateTable.getLong("id"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        } else if (propKey.equals("cashflowsetting")) {
            CffAssertUtil.isNotNull(bodySystem, ResManager.loadKDString("请先选择预测分析体系。",
                    "AnalyseReportPlugin_4", "tmc-cff-formplugin", new Object[0]));
            DynamicObject predictModel = (DynamicObject) model.getValue("predictmodel");
            CffAssertUtil.isNotNull(predictModel, ResManager.loadKDString("请先配置体系下的预测模型。",
                    "AnalyseReportPlugin_6", "tmc-cff-formplugin", new Object[0]));
            DynamicObject reportCurrency = (DynamicObject) model.getValue("reportcurrency");
            CffAssertUtil.isNotNull(reportCurrency, ResManager.loadKDString("请先选择报告币。",
                    "AnalyseReportPlugin_11", "tmc-cff-formplugin", new Object[0]));
            // 与报告币进行过滤
            String prop = String.join(",", "id", "dimcombina");
            // Loads candidate settings with only id and dimcombina, keyed by primary key. The same
            // three conditions are repeated in the list filter below.
            Map<Object, DynamicObject> cashSettingMap = BusinessDataServiceHelper.loadFromCache("cff_cashflow_setting", prop, new QFilter[]{
                    // 查询有效的
                    new QFilter("bodysys", QCP.equals, bodySystem.getLong("id"))
                    , new QFilter("predictionmodel.fbasedataid.id", QCP.equals, predictModel.getLong("id"))
                    , new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())
            });
            List<Object> matchIds = new ArrayList<>(cashSettingMap.size());
            long reportCurrencyId = reportCurrency.getLong("id");
            // Settings with no combination JSON, or one that parses to an empty list, are skipped.
            for (Map.Entry<Object, DynamicObject> cashSettingEntry : cashSettingMap.entrySet()) {
                Object settingId = cashSettingEntry.getKey();
                DynamicObject value = cashSettingEntry.getValue();
                String dimCombina = value.getString("dimcombina");
                if (EmptyUtil.isEmpty(dimCombina)) {
                    continue;
                }
                // dimcombina holds a JSON array of OpenValueRuleDimCombinaDTO; a setting matches
                // when any entry's member id equals the report currency id.
                List<OpenValueRuleDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(dimCombina, OpenValueRuleDimCombinaDTO.class);
                if (EmptyUtil.isEmpty(paramList)) {
                    continue;
                }
                boolean matchCurrency = paramList.stream()
                        .filter(i -> EmptyUtil.isNoEmpty(i.getDimensionMemberId()))
                        .anyMatch(i -> Objects.equals(i.getDimensionMemberId(), reportCurrencyId));
                if (matchCurrency) {
                    matchIds.add(settingId);
                }
            }

            // With no match the id list becomes [-1], so the filter stays an IN over a non-empty
            // list and the lookup shows only settings whose id is -1.
            if (EmptyUtil.isEmpty(matchIds)) {
                matchIds.add(-1L);
            }

            QFilter filter = new QFilter("bodysys", QCP.equals, bodySystem.getLong("id"));
            filter.and(new QFilter("predictionmodel.fbasedataid.id", QCP.equals, predictModel.getLong("id")));
            filter.and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            // Passes skipAuthSystemCheck as a custom parameter, so the list opens without the
            // system authorization check.
            filter.and(new QFilter("id", QCP.in, matchIds));
            // 跳过体系权限校验
            showParameter.setCustomParam("skipAuthSystemCheck", true);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        }
    }

    /**
     * Opens the business simulation dialog when the predictbizdata field is clicked. The previous
     * selection and the organization scope are passed in, and the result comes back through
     * closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // The earlier selection JSON is passed in so the dialog can show what is already
            // chosen.
            case "predictbizdata":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("新增业务模拟",
                        "AnalyseReportPlugin_14", "tmc-cff-formplugin", new Object[0]));
                formShowParameter.setFormId("cff_predict_bizdatadialog");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("predictbizdatabillno_TAG", getModel().getValue("predictbizdatabillno_TAG"));
                DynamicObject bodySystem = (DynamicObject) getModel().getValue("bodysystem");
                // bodysystem is dereferenced directly, so this click needs a chosen system.
                List<Dimension> orgDimList = DimensionRepository.loadMainDimensionBySystemId(bodySystem.getLong("id"), DimensionType.ORG);
                // 组织范围取所选组织及其下级中启用的成员
                Object orgObj = getModel().getValue("predictorg");
                // The organization scope is sent only when an organization is selected and the
                // system has an ORG dimension; otherwise orgIdScope is left out.
                if (EmptyUtil.isNoEmpty(orgObj) && EmptyUtil.isNoEmpty(orgDimList)) {
                    DynamicObject org = (DynamicObject) orgObj;
                    long selectOrgMemId = org.getLong("id");
                    Dimension orgDim = orgDimList.get(0);
                    DimMember dimMemberById = orgDim.getDimMemberById(selectOrgMemId);
                    if (EmptyUtil.isNoEmpty(dimMemberById)) {
                        // Collects source ids of enabled descendants and adds the selected
                        // member's own id last, only if it is enabled. For example, a disabled
                        // parent with two enabled children gives just the two children's ids.
                        List<Long> allChildSourceIds = dimMemberById.getAllChildMember()
                                .stream()
                                .filter(DimMember::isEnable)
                                .map(DimMember::getSourceId)
                                .collect(Collectors.toList());
                        if (dimMemberById.isEnable()) {
                            allChildSourceIds.add(dimMemberById.getSourceId());
                        }
                        formShowParameter.setCustomParam("orgIdScope", CffSerializeUtil.serialize(allChildSourceIds));
                    }
                }

                // The predictbizdata action routes the dialog's return value to
                // predictDataCloseCallBack.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "predictbizdata"));
                this.getView().showForm(formShowParameter);
                break;
        }
    }

    /**
     * Routes dialog results by action id: simulation data goes to predictDataCloseCallBack, and
     * the prediction-setting picker opens the assistant.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "predictbizdata":
                predictDataCloseCallBack(returnData);
                break;
            case "gptsession":
                // A cancelled or empty picker returns nothing, and the assistant does not open.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                if (EmptyUtil.isEmpty(rows)) {
                    return;
                }
                List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(ids)) {
                    return;
                }
                // Single-select was requested, so only the first primary key is used.
                openGPTSideBarByPredictSettingId(ids.get(0));
                break;
        }
    }

    /**
     * 根据方案id打开智能预测分析
     *
     * @param id 方案id
     */
    private void openGPTSideBarByPredictSettingId(Object id) {
        // Opens the AI assistant side bar for one prediction setting. It rebuilds the query from
        // the cached filter, attaches the setting's id and name, and sends start parameters plus a
        // prompt with the period count to the ai service's side-bar initializer.
        AnalyseReportQueryDTO queryDTO = getQueryDTO(null);
        Integer predictNum = queryDTO.getPredictNum();
        DynamicObject predictSettingDy = QueryServiceHelper.queryOne("cff_predictsetting",
                "id,name", new QFilter[]{new QFilter("id", QCP.equals, id)});
        CffAssertUtil.isNotNull(predictSettingDy, ResManager.loadKDString("当前选择的智能方案设置不存在，请检查。",
                "AnalyseReportPlugin_20", "tmc-cff-formplugin", new Object[0]));
        queryDTO.setPredictSettingId(predictSettingDy.getLong("id"));
        queryDTO.setPredictSettingName(predictSettingDy.getString("name"));
        // The prompt asks for a forecast over the query's period count. For example, a count of 6
        // fills the placeholder with 6.
        String input = String.format(ResManager.loadKDString("基于历史的资金数据，预测未来%1$s期的现金流趋势。",
                "AnalyseReportPlugin_25", "tmc-cff-formplugin", new Object[0])
                , predictNum);
        // The side bar is attached to the root page, while analysePageId in the start parameters
        // lets the assistant refer back to this report page.
        String rootPageId = getView().getFormShowParameter().getRootPageId();

        // The query travels as JSON together with this page id and the current trace id.
        Map<String, String> inParams = new HashMap<>();
        inParams.put("queryDTO", CffSerializeUtil.serializeJson(queryDTO));
        inParams.put("analysePageId", getView().getPageId());
        inParams.put("traceId", RequestContext.get().getTraceId());
        // Side-bar settings: switch to the side panel, leave it unlocked, and start the named
        // process. loadProcessId returns null when that process is not found.
        Map<String, Object> gaiInitConfigMap = new HashMap<>();
        gaiInitConfigMap.put("switchSide", true);
        gaiInitConfigMap.put("lockSide", false);
        gaiInitConfigMap.put("selectedProcessId", loadProcessId("process-251011C912E6E9"));
        gaiInitConfigMap.put("startProcessNumber", "process-251011C912E6E9");
        gaiInitConfigMap.put("assistantName", ResManager.loadKDString("智能资金预测分析助手", "AnalyseReportPlugin_21",
                "tmc-cff-formplugin", new Object[0]));

        gaiInitConfigMap.put("startParams", inParams);
        gaiInitConfigMap.put("userInput", input);
        // Any failure of the remote call is shown to the user as an expired-session tip instead of
        // being rethrown.
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", new Object[]{rootPageId, JSON.toJSONString(gaiInitConfigMap)});
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("智能资金预测分析助手会话已过期，请重新新增会话后重试。",
                    "AnalyseReportPlugin_24", "tmc-cff-formplugin", new Object[0]));
        }
    }

    /**
     * Resolves a process number to its id as a string. It returns null when no process is found or
     * its id is empty.
     */
    private String loadProcessId(String number) {
        DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache("gai_process", new QFilter[]{new QFilter("number", QCP.equals, number)});
        if (Objects.isNull(process) || EmptyUtil.isEmpty(process.getLong("id"))) {
            return null;
        }
        return String.valueOf(process.getLong("id"));
    }


    /**
     * Loads only the active tab and flags the other one as stale in the page cache. hiddenByTab
     * reloads the flagged tab when the user switches to it, so one query never loads both views.
     */
    private void selectByTab(AnalyseReportQueryDTO analyseReportQueryDTO) {
        Tab tab = this.getView().getControl("tabap");
        // tabpageap is the large-board tab; any other current tab is treated as the spreadsheet
        // report.
        boolean selectLargeBoardTab = EmptyUtil.equals("tabpageap", tab.getCurrentTab());
        if (selectLargeBoardTab) {
            getPageCache().put("reportCacheTabNeedRefresh", "true");
            getOrCreateController().loadAnalyseLargeBoard(analyseReportQueryDTO);
        } else {
            getPageCache().put("largeBoardCacheTabNeedRefresh", "true");
            getOrCreateController().loadAnalyseReport(analyseReportQueryDTO);
        }
    }

    /**
     * Stores the simulation dialog's JSON result. Null means the dialog was closed without
     * confirming and leaves the previous selection unchanged.
     */
    private void predictDataCloseCallBack(Object returnData) {
        if (returnData == null)
            return;

        // The raw JSON is kept in the TAG field so getPredictDataMap can later read the ids and
        // bill numbers.
        getModel().setValue("predictbizdatabillno_TAG", returnData);
        if (EmptyUtil.isNoEmpty(returnData)) {
            // The billNoList entry, if present, is joined with commas into the visible
            // predictbizdata field. For example, ["B1","B2"] shows as B1,B2.
            Map<String, List<Object>> selectIdMap = CffSerializeUtil.deserializeJson(returnData.toString(), HashMap.class);
            List<Object> billNoList = selectIdMap.get("billNoList");
            if (EmptyUtil.isNoEmpty(billNoList)) {
                String billNO = billNoList.stream().map(Object::toString).collect(Collectors.joining(","));
                getModel().setValue("predictbizdata", billNO);
            }
        }

    }

    /**
     * Returns the organization member ids the user may pick. These are the ids permitted for this
     * app and report form, limited to the prediction model's organization scope when the model
     * defines one. It returns an empty list when no model is set.
     */
    private List<Long> getOrgAuthScope() {
        DynamicObject predictModel = (DynamicObject) getModel().getValue("predictmodel");
        if (EmptyUtil.isEmpty(predictModel))
            return new ArrayList<>(0);
        // Permitted org ids for this app and form, including the manager check.
        List<Long> orgAuthScope = ModelHelper.getOrgAuthScopeWithCheckManager(getView().getFormShowParameter().getAppId(), "cff_analyse_report");
        DynamicObjectCollection dimEntry = predictModel.getDynamicObjectCollection("relateddim_entry");
        // Gathers the model's ORG dimension members from the related-dimension entries, skipping
        // empty references and duplicates.
        Set<Long> predictOrgIds = dimEntry.stream().filter(row -> EmptyUtil.equals(row.getString("relateddim_dim.number"), CffDimensionEnum.ORG.getNumber()))
                .map(row -> {
                    DynamicObjectCollection memberScopeColl = row.getDynamicObjectCollection("relateddim_member_real");
                    return memberScopeColl.stream()
                            .map(dy -> dy.getDynamicObject("fbasedataid"))
                            .filter(Objects::nonNull)
                            .map(i -> i.getLong("id")).distinct()
                            .collect(Collectors.toList());
                }).flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // When the model has no organization scope, the full permitted list is returned unchanged.
        if (EmptyUtil.isNoEmpty(predictOrgIds)) {
            orgAuthScope = orgAuthScope.stream().filter(i -> predictOrgIds.contains(i))
                    .collect(Collectors.toList());
        }

        return orgAuthScope;
    }

    /**
     * Drill-down from selected value cells to forecast detail records. Checks, in order: query
     * permission, at most 10 cells, the selection inside the data block with no subtotal cells;
     * then it builds a link query from the cached filter and hands it to the controller.
     */
    public void linkSearchForecastDetail(SpreadEvent spreadEvent) {

        String permissionMsg = ResManager.loadKDString("无“收支预测底稿”的“查询”权限，请联系管理员。",
                "AnalyseReportPlugin_8", "tmc-cff-formplugin", new Object[0]);
        String entityNum = "cff_forecast_detail";
        // permissionCheck returns true when permission is missing and has already shown the
        // message.
        if (permissionCheck(entityNum, permissionMsg)) {
            return;
        }

        String tips = ResManager.loadKDString("一次仅支持选择小于或等于10个单元格数值操作“联查收支预测底稿”，请确认查询范围。",
                "AnalyseReportPlugin_0", "tmc-cff-formplugin", new Object[0]);
        // For example, a selection of 3 rows by 4 columns is 12 cells, over the limit of 10, so it
        // is refused.
        if (!validateSelectedDataCellSize(tips, 10))
            return;

        tips = ResManager.loadKDString("请选择非小计/合计的“数值类型”单元格进行联查，且对应预测项目应满足：流向为“流入/流出”；预测方法非“公式项”。",
                "AnalyseReportPlugin_1", "tmc-cff-formplugin", new Object[0]);

        // Cell metadata saved in the page cache when the report was rendered maps sheet
        // coordinates to dimension members.
        String metaJson = getPageCache().get("cache_cell_meta");
        CacheCellMeta cacheCellMeta = CffSerializeUtil.deserialize(metaJson, CacheCellMeta.class);
        // 校验选中单元格-值是否在数据块内
        if (validateSelectInRangeAndSummary(cacheCellMeta, tips))
            return;

        // Turns the selected cells into dimension member combinations using the cached metadata
        // and the current selection.
        List<DimensionInfoBean> dimensionInfoBeans = AnalyseReportModelHelper.getFixReportSelectedDimCombinationData(cacheCellMeta, this.getSpreadSelector());
        // 组装查询参数
        Map<String, Object> filterMap = loadFilterItemMapCache();

        // The link query is built from the filter of the last executed search
        // (loadFilterItemMapCache), so it matches the numbers on screen even if the panel has
        // since been edited.
        AnalyseReportLinkQueryDTO linkForecastQueryDTO = new AnalyseReportLinkQueryDTO();
        DynamicObject bodySys = (DynamicObject) filterMap.get("bodysystem");
        linkForecastQueryDTO.setSystemId(bodySys.getLong("id"));
        DynamicObject predictModel = (DynamicObject) filterMap.get("predictmodel");
        linkForecastQueryDTO.setPredictModelId(predictModel.getLong("id"));
        DynamicObject analyseScheme = (DynamicObject) filterMap.get("analysescheme");
        linkForecastQueryDTO.setAnalyseSchemeId(analyseScheme.getLong("id"));

        List<Long> currencyIds = null;
        DynamicObjectCollection predictCurrencyColl = (DynamicObjectCollection) filterMap.get("predictcurrency");
        if (EmptyUtil.isNoEmpty(predictCurrencyColl)) {
            currencyIds = predictCurrencyColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }

        DynamicObject predictOrg = (DynamicObject) filterMap.get("predictorg");
        linkForecastQueryDTO.setPredictOrgId(predictOrg.getLong("id"));
        linkForecastQueryDTO.setPredictCurrencyId(currencyIds);
        linkForecastQueryDTO.setDimensionInfoBeans(dimensionInfoBeans);

        // The prediction record comes from the cached filter, but the enable flag is read from the
        // live model.
        DynamicObject predictRecord = (DynamicObject) filterMap.get("predictionrecord");
        if (EmptyUtil.isNoEmpty(predictRecord)) {
            linkForecastQueryDTO.setPredictionRecordId(predictRecord.getLong("id"));
            boolean recordEnable = (boolean) getModel().getValue("predictionrecordenable");
            linkForecastQueryDTO.setPredictionRecordEnable(recordEnable);
        }

        // Only simulation record ids are passed on; bill numbers are not used for this drill-down.
        Map<String, List<Object>> selectIdMap = getPredictDataMap();
        if (EmptyUtil.isNoEmpty(selectIdMap)) {
            List<Long> predictDataIds = selectIdMap.entrySet().stream()
                    .filter(i -> !i.getKey().equals("billNoList"))
                    .map(Map.Entry::getValue).flatMap(Collection::stream)
                    .map(i -> Long.parseLong(i.toString()))
                    .collect(Collectors.toList());
            linkForecastQueryDTO.setPredictDataIds(predictDataIds);
        }

        getOrCreateController().linkSearchForecastDetail(linkForecastQueryDTO);

    }

    /**
     * Drill-down from one opening-amount cell to stock balance records. It uses the same checks as
     * the forecast drill-down with a one-cell limit, and passes no prediction record or simulation
     * data.
     */
    public void linkSearchStockBalance(SpreadEvent spreadEvent) {
        String permissionMsg = ResManager.loadKDString("无“存量资金余额”的“查询”权限，请联系管理员。",
                "AnalyseReportPlugin_9", "tmc-cff-formplugin", new Object[0]);
        if (permissionCheck("cff_stockbalance", permissionMsg)) {
            return;
        }

        String tips = ResManager.loadKDString("请选择当前或历史期间下的1个“期初额度”单元格进行联查，且应满足条件：非小计/合计单元格；预测项目的预测方法非“公式项”。",
                "AnalyseReportPlugin_10", "tmc-cff-formplugin", new Object[0]);
        // Exactly one cell: any multi-cell selection, such as 1 row by 2 columns, is refused.
        if (!validateSelectedDataCellSize(tips, 1))
            return;
        String metaJson = getPageCache().get("cache_cell_meta");
        CacheCellMeta cacheCellMeta = CffSerializeUtil.deserialize(metaJson, CacheCellMeta.class);
        // A true result means the selection failed the range or subtotal check; the tip has
        // already been shown, or no cell metadata is cached.
        if (validateSelectInRangeAndSummary(cacheCellMeta, tips)) {
            return;
        }

        List<DimensionInfoBean> dimensionInfoBeans = AnalyseReportModelHelper.getFixReportSelectedDimCombinationData(cacheCellMeta, this.getSpreadSelector());

        // 组装查询参数
        Map<String, Object> filterMap = loadFilterItemMapCache();

        // Same base fields as the forecast drill-down: system, model, scheme, organization,
        // currencies and the dimension combinations of the selected cell.
        AnalyseReportLinkQueryDTO linkQueryDTO = new AnalyseReportLinkQueryDTO();
        DynamicObject bodySys = (DynamicObject) filterMap.get("bodysystem");
        linkQueryDTO.setSystemId(bodySys.getLong("id"));
        DynamicObject predictModel = (DynamicObject) filterMap.get("predictmodel");
        linkQueryDTO.setPredictModelId(predictModel.getLong("id"));
        DynamicObject analyseScheme = (DynamicObject) filterMap.get("analysescheme");
        linkQueryDTO.setAnalyseSchemeId(analyseScheme.getLong("id"));

        List<Long> currencyIds = null;
        DynamicObjectCollection predictCurrencyColl = (DynamicObjectCollection) filterMap.get("predictcurrency");
        if (EmptyUtil.isNoEmpty(predictCurrencyColl)) {
            currencyIds = predictCurrencyColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }

        DynamicObject predictOrg = (DynamicObject) filterMap.get("predictorg");
        linkQueryDTO.setPredictOrgId(predictOrg.getLong("id"));
        linkQueryDTO.setPredictCurrencyId(currencyIds);
        linkQueryDTO.setDimensionInfoBeans(dimensionInfoBeans);
        getOrCreateController().linkSearchStockBalance(linkQueryDTO);

    }

    /**
     * Opens a multidimensional query for a selection in one row. The selection must cover a
     * forecast or actual amount column within the data rows, must not be only subtotals, and must
     * not sit on formula items or period-ending accounts.
     */
    public void linkSearchAnalyseReport(SpreadEvent spreadEvent) {
        AnalyseReportQueryDTO analyseReportQueryDTO = getQueryDTO(null);
        Boolean checkSuccess = getOrCreateController().beforeLoadParamCheck(analyseReportQueryDTO);
        if (!checkSuccess) {
            return;
        }
        // 智能预测不允许穿透查询
        if (EmptyUtil.isNoEmpty(analyseReportQueryDTO.getPredictionRecordId())) {
            // Reports that include an AI prediction record cannot be drilled into.
            String tips = ResManager.loadKDString("当前预测分析表中含智能预测记录，暂不支持穿透查询分析。",
                    "AnalyseReportPlugin_23", "tmc-cff-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }


        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        // Without cached metadata from a rendered report, nothing can be mapped, so the method
        // returns silently.
        String metaJson = getPageCache().get("cache_cell_meta");
        CacheCellMeta cacheCellMeta = CffSerializeUtil.deserialize(metaJson, CacheCellMeta.class);
        if (cacheCellMeta == null)
            return;
        // Column nodes come straight from the column tree, while the row tree may be absent and
        // then yields no row members.
        List<AnalyseTplReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        AnalyseReportCalcTree rowDimTree = cacheCellMeta.getRowDimTree();
        List<AnalyseTplReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree) ? rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
        // 选中单元格是否全为小计
        IntPredicate selectedSummaryRowPredicate = AnalyseReportModelHelper.getSummaryRowPredicate(rowDimAllMemberList);
        // These predicates tell whether a sheet row or column belongs to a subtotal or total node.
        IntPredicate selectedSummaryColPredicate = AnalyseReportModelHelper.getSummaryColPredicate(colDimAllMemberList);

        // Walks the selection and sets the flag from the subtotal predicates; a true flag refuses
        // the query with the tip below.
        boolean onlySelectSummary = false;
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                if (selectedSummaryRowPredicate.test(i) || selectedSummaryColPredicate.test(j)) {
                    onlySelectSummary = true;
                } else {
                    onlySelectSummary = false;
                    break;
                }
            }
        }

        if (onlySelectSummary) {
            String tips = ResManager.loadKDString("查询失败，请选择含“实际额度、预测额度”基础度量在内的非小计的数值操作多维查询分析。", "AnalyseReportPlugin_15", "tmc-cff-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }

        // Loads the system to read its metric and subject dimensions; a missing system ends the
        // method silently.
        DynamicObject bodySystem = (DynamicObject) this.getModel().getValue("bodysystem");
        FundPlanSystem system = BodySystemRepository.loadSystem(bodySystem.getLong("id"));
        if (system == null)
            return;
        // Metric members whose template type is forecast amount or actual amount are the base
        // measures a query can start from.
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> allDimMemberList = metricDim.getAllDimMemberList(MetricMember.class);
        Set<Long> metricIdSet = allDimMemberList.stream().filter(i1 -> EmptyUtil.isNoEmpty(i1.getTemplateMetricType()))
                .filter(i1 -> i1.getTemplateMetricType() == TemplateMetricType.FORECAST_AMT || i1.getTemplateMetricType() == TemplateMetricType.PRACTICAL_AMT)
                .map(DimMember::getId).collect(Collectors.toSet());
        // Sized for the usual two metric columns; it collects every sheet column spanned by a
        // non-subtotal column node holding one of those metrics.
        Set<Integer> metricColSet = new HashSet<>(2, 1);
        // Each qualifying node adds its whole column range. For example, a node spanning columns 4
        // to 6 adds 4, 5 and 6.
        colDimAllMemberList.stream()
                .map(AnalyseTplReportCalcValTreeNode::getCalcVal)
                .filter(calcVal -> EmptyUtil.isNoEmpty(calcVal.getValue()))
                .filter(i1 -> !selectedSummaryColPredicate.test(i1.getCol()))
                .filter(calcVal -> metricIdSet.contains(calcVal.getValue()))
                .forEach(calcVal -> IntStream.rangeClosed(calcVal.getStartCol(), calcVal.getEndCol()).forEach(metricColSet::add));
        // 判断是否包含预测额度和实际额度度量基础项
        boolean noneDateCell = selectedStartRow < cacheCellMeta.getRowOffSet() || selectedEndRow > cacheCellMeta.getMaxRow();
        // The selection fails when it reaches above the data offset or below the last data row, or
        // when none of its columns is a base-metric column.
        boolean noneCover = IntStream.rangeClosed(selectedStartCol, selectedEndCol)
                .noneMatch(metricColSet::contains);
        if (noneDateCell || noneCover) {
            String tips = ResManager.loadKDString("查询失败，请选择含“实际额度、预测额度”基础度量在内的非小计的数值操作多维查询分析。", "AnalyseReportPlugin_15", "tmc-cff-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }
        // 校验非同一行的连续单元格
        if (selectedEndRow - selectedStartRow > 0) {
            // Shown when the selection spans more than one row; only a single row is accepted.
            String tips = ResManager.loadKDString("请选择同一行的连续单元格进行查询分析。", "AnalyseReportPlugin_16", "tmc-cff-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }

        // 校验行内是否选中了公式项预测项目，如有则不允许查询
        // 获取科目成员信息
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Subject members indexed by id; on a duplicate id the first member is kept.
        Map<Long, AccountMember> subjectMemberMap = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // predictmodel is read from the live model and dereferenced directly.
        DynamicObject predictModel = (DynamicObject) getModel().getValue("predictmodel");
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(predictModel.getLong("id"));
        if (predictionModelDTO == null)
            return;
        // Collects the subjects of prediction items that are formula terms, or whose account is a
        // period account with an ending direction. Selections on these rows are refused.
        Set<Long> subjectIdSet = predictionModelDTO.getPredictionItemList()
                .stream().filter(i1 -> {
                    if (i1.getPredictionInputType() == PredictionInputTypeEnum.FORMULA_TERM) {
                        return true;
                    }
                    AccountMember accountMember = subjectMemberMap.get(i1.getId());
                    if (accountMember != null && accountMember.isPeriodAccount() && accountMember.getPeriodDirection().isEnding()) {
                        return true;
                    }
                    return false;
                }).map(PredictionModelDTO.PredictionItem::getSubjectId)
                .collect(Collectors.toSet());

        // Each matching row node gives an inclusive [startRow, endRow] interval of sheet rows.
        List<int[]> formulaRowRanges = rowDimAllMemberList.stream()
                .filter(i1 -> EmptyUtil.isNoEmpty(i1.getCalcVal()))
                .filter(i1 -> subjectIdSet.contains(i1.getCalcVal().getValue()))
                .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartRow(), calcValTreeNode.getCalcVal().getEndRow()})
                .collect(Collectors.toList());
        // A row is a formula row when any interval contains it. For example, intervals [5,7] and
        // [10,10] cover rows 5, 6, 7 and 10.
        IntPredicate selectedFormulaRowPredicate = row -> formulaRowRanges.stream().anyMatch(interval -> interval[0] <= row && row <= interval[1]);
        // Set while scanning the selection; a true flag refuses the query with the formula-item
        // tip.
        boolean selectedFormulaRow = false;

        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                if (selectedFormulaRowPredicate.test(i)) {
                    selectedFormulaRow = true;
                } else {
                    selectedFormulaRow = false;
                    break;
                }
            }
        }

        if (selectedFormulaRow) {
            String tips = ResManager.loadKDString("暂不支持选择公式项预测项目的额度进行多维查询分析，请确认。", "AnalyseReportPlugin_17", "tmc-cff-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            return;
        }


        // Opens the multidimensional query report in a new main tab. All its custom parameters are
        // ids or plain values taken from the cached filter of the last search.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("cff_multidimsearchreport");
        // The selected cells' dimension combinations are sent as JSON so the opened report can
        // start scoped to them.
        List<DimensionInfoBean> dimensionInfoBeans = AnalyseReportModelHelper.getFixReportSelectedDimCombinationData(cacheCellMeta, this.getSpreadSelector());
        formShowParameter.setCustomParam("linkSearchSelectDimScope", CffSerializeUtil.serializeJson(dimensionInfoBeans));
        Map<String, Object> loadFilterItemMap = loadFilterItemMapCache();
        formShowParameter.setCustomParam("bodysystem", ((DynamicObject) loadFilterItemMap.get("bodysystem")).getLong("id"));
        formShowParameter.setCustomParam("predictmodel", ((DynamicObject) loadFilterItemMap.get("predictmodel")).getLong("id"));
        formShowParameter.setCustomParam("analysescheme", ((DynamicObject) loadFilterItemMap.get("analysescheme")).getLong("id"));
        formShowParameter.setCustomParam("predictorg", ((DynamicObject) loadFilterItemMap.get("predictorg")).getLong("id"));
        formShowParameter.setCustomParam("periodtype", ((DynamicObject) loadFilterItemMap.get("periodtype")).getLong("id"));
        formShowParameter.setCustomParam("beginperiod", ((DynamicObject) loadFilterItemMap.get("beginperiod")).getLong("id"));
        // predictnum is passed as stored in the filter, without conversion to int.
        formShowParameter.setCustomParam("predictnum", loadFilterItemMap.get("predictnum"));
        DynamicObjectCollection predictScopeColl = (DynamicObjectCollection) loadFilterItemMap.get("predictperiodscope");
        // A missing period scope or currency list is sent as an empty list, never as null.
        List<Long> periodScopeIds = Optional.ofNullable(predictScopeColl)
                .map(i1 -> i1.stream().map(o -> o.getLong("id")).collect(Collectors.toList()))
                .orElseGet(ArrayList::new);
        formShowParameter.setCustomParam("predictperiodscope", periodScopeIds);
        DynamicObjectCollection predictCurrencyColl = (DynamicObjectCollection) loadFilterItemMap.get("predictcurrency");
        List<Long> currencyIds = Optional.ofNullable(predictCurrencyColl)
                .map(i1 -> i1.stream().map(o -> o.getLong("id")).collect(Collectors.toList()))
                .orElseGet(ArrayList::new);
        formShowParameter.setCustomParam("predictcurrency", currencyIds);
        formShowParameter.setCustomParam("reportcurrency", ((DynamicObject) loadFilterItemMap.get("reportcurrency")).getLong("id"));
        formShowParameter.setCustomParam("amountunit", loadFilterItemMap.get("amountunit"));
        // exratetable is dereferenced directly here, so this drill-down needs a rate table in the
        // cached filter.
        formShowParameter.setCustomParam("exratetable", ((DynamicObject) loadFilterItemMap.get("exratetable")).getLong("id"));
        formShowParameter.setCustomParam("exchangeratedate", loadFilterItemMap.get("exchangeratedate"));
        // The simulation selection JSON is passed as is from the live model.
        formShowParameter.setCustomParam("predictbizdatabillno_TAG", getModel().getValue("predictbizdatabillno_TAG"));
        // The tab caption includes the organization's name from the cached filter.
        formShowParameter.setCaption(String.format(ResManager.loadKDString("预测分析_%1$s", "AnalyseReportPlugin_18", "tmc-cff-formplugin", new Object[0]), ((DynamicObject) loadFilterItemMap.get("predictorg")).getString("name")));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Checks the current user's permission on the given entity for this app using the fixed
     * permission item. It returns true, after showing the message, when the permission is missing.
     */
    private boolean permissionCheck(String entityNum, String errorMsg) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String permItemId = "47150e89000000ac";
        // The check uses this page's app id, so the same user may get different results in other
        // apps.
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemId);
        if (!hasPermission) {
            getView().showTipNotification(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the selection must be refused. That covers a selection outside the data
     * block, missing metadata, and any cell on a subtotal row or column; a tip is shown in the
     * first and last cases.
     */
    private boolean validateSelectInRangeAndSummary(CacheCellMeta cacheCellMeta, String errorMsg) {
        // validateSelectedDataInDataBlock treats missing metadata as a pass, so the emptiness
        // check right after it is what stops a drill-down on a page with no rendered report.
        if (!validateSelectedDataInDataBlock(errorMsg, cacheCellMeta))
            return true;
        if (EmptyUtil.isEmpty(cacheCellMeta))
            return true;
        // Either tree may be absent; an absent tree yields no members, so its predicate is built
        // from an empty list.
        AnalyseReportCalcTree rowDimTree = cacheCellMeta.getRowDimTree();
        List<AnalyseTplReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree) ? rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
        IntPredicate selectedSummaryRowPredicate = AnalyseReportModelHelper.getSummaryRowPredicate(rowDimAllMemberList);
        AnalyseReportCalcTree colDimTree = cacheCellMeta.getColDimTree();
        List<AnalyseTplReportCalcValTreeNode> colDimAllMemberList = Objects.nonNull(colDimTree) ? colDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
        IntPredicate selectedSummaryColPredicate = AnalyseReportModelHelper.getSummaryColPredicate(colDimAllMemberList);
        if (!validateSelectedDataCell(errorMsg, selectedSummaryRowPredicate, selectedSummaryColPredicate))
            return true;
        return false;
    }

    /**
     * Reads the filter values of the last executed search from the report cache. As in
     * getQueryDTO, null values are dropped and the first value wins on duplicate names.
     */
    public Map<String, Object> loadFilterItemMapCache() {
        ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        return reportQueryParam.getFilter().getFilterItems().stream().filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
    }

    /**
     * Returns false, after showing the tip, as soon as any selected cell lies on a row or column
     * the predicates mark as subtotal.
     */
    private boolean validateSelectedDataCell(String msg, IntPredicate rowPredicate, IntPredicate colPredicate) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // Stops at the first hit, so the tip is shown at most once per call.
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when metadata is missing or the whole selection lies within rowOffSet..maxRow
     * and colOffSet..maxCol, both ends included; otherwise it shows the tip and returns false.
     */
    private boolean validateSelectedDataInDataBlock(String message, CacheCellMeta cacheCellMeta) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        if (EmptyUtil.isEmpty(cacheCellMeta))
            return true;
        // The start is compared with the offset and the end with the maximum. For example, with
        // rowOffSet 3 and maxRow 20, rows 3 to 20 pass and a selection starting at row 2 fails.
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (rowCover && colCover)
            return true;

        getView().showTipNotification(message);
        return false;
    }

    /**
     * Counts selected cells as rows times columns, both inclusive, and refuses the selection with
     * the tip when the count exceeds the limit.
     */
    private boolean validateSelectedDataCellSize(String tips, int maxSelectedSize) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1)
                * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            getView().showTipNotification(tips);
            return false;
        }
        return true;
    }

    /**
     * Shows print, empty-row and export buttons only on the report tab. When the selected tab was
     * flagged stale by selectByTab, it clears the flag and reloads that tab from the cached
     * filter.
     */
    private void hiddenByTab(String tabKey) {
        boolean selectReportTab = EmptyUtil.equals("tabreport", tabKey);
        // A missing flag reads as false, so a tab that was never flagged is not reloaded.
        boolean needRefreshReportTab = Boolean.parseBoolean(CommonUtils.getStringValueOrDefault(getPageCache().get("reportCacheTabNeedRefresh"), "false"));
        this.getView().setVisible(selectReportTab, "print", "showemptyrow", "hideemptyrow", "exportexcel");
        // The flag is removed before loading, so one flag triggers at most one reload.
        if (selectReportTab && needRefreshReportTab) {
            getPageCache().remove("reportCacheTabNeedRefresh");
            getOrCreateController().loadAnalyseReport(getQueryDTO(null));
        }
        boolean selectLargeBoardTab = EmptyUtil.equals("tabpageap", tabKey);
        boolean needRefreshLargeTab = Boolean.parseBoolean(CommonUtils.getStringValueOrDefault(getPageCache().get("largeBoardCacheTabNeedRefresh"), "false"));
        if (selectLargeBoardTab && needRefreshLargeTab) {
            getPageCache().remove("largeBoardCacheTabNeedRefresh");
            getOrCreateController().loadAnalyseLargeBoard(getQueryDTO(null));
        }
    }

    /**
     * 初始化过滤条件默认值
     *
     * @param systemId 体系id
     */
    private void initFilterColumn(Long systemId) {
        // Picks the first enabled model of the system as the default and leaves the field
        // unchanged when there is none.
        List<Object> predictModelIds = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel",
                new QFilter[]{new QFilter("bodysys", QCP.equals, systemId)
                        , new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())}, null, -1);
        if (EmptyUtil.isNoEmpty(predictModelIds)) {
            getModel().setValue("predictmodel", predictModelIds.get(0));
        }

        // 默认预测方案
        initDefaultScheme();
        // The order below matters: the scheme needs the model, the begin period needs the period
        // type, the count needs the begin period, the scope needs the count, and the prediction
        // currency needs the scheme.
        DynamicObject bodySystem = (DynamicObject) getModel().getValue("bodysystem");
        if (EmptyUtil.isNoEmpty(bodySystem)) {
            // The default rate table is the one configured on the system, when present.
            DynamicObject rateTable = bodySystem.getDynamicObject("ratetype");
            if (EmptyUtil.isNoEmpty(rateTable))
                getModel().setValue("exratetable", rateTable.getLong("id"));
            // 默认预测类型
            initPeriodType(bodySystem);
            // 默认预测期
            initBeginPeriod(bodySystem);
            // These run even if initBeginPeriod found no period; with no begin period,
            // setPredictNum and setPeriodScopeByPredictNum leave the fields unchanged.
            setPredictNum();
            setPeriodScopeByPredictNum();
            // 默认报告币
            initReportCurrency(bodySystem);
            // 默认预测币种
            initCurrencyMember();
        }
    }


    // 预测币默认取方案中默认值
    private void initCurrencyMember() {
        // Sets the default prediction currency from the scheme. It finds the system's currency
        // dimension, then the scheme's page-dimension entry for it, and uses the first default
        // filter member. When that entry has no default, the field is cleared.
        DynamicObject schemeDy = (DynamicObject) getModel().getValue("analysescheme");
        DynamicObject bodySystem = (DynamicObject) getModel().getValue("bodysystem");
        // Nothing happens until both scheme and system are chosen.
        if (EmptyUtil.isNoEmpty(schemeDy) && EmptyUtil.isNoEmpty(bodySystem)) {
            // 币种维度ID
            DynamicObject currencyDim = BusinessDataServiceHelper.loadSingleFromCache("cff_dimension", new QFilter[]{new QFilter("bodysystem", QCP.equals, bodySystem.getLong("id"))
                    , new QFilter("basedata", QCP.equals, CffDimensionEnum.CURRENCY.getNumber())});

            if (EmptyUtil.isEmpty(currencyDim))
                return;
            // The currency dimension is looked up through the cache by system and the currency
            // base-data number.
            long currencyDimId = currencyDim.getLong("id");
            DynamicObjectCollection pageDimLayoutEntry = schemeDy.getDynamicObjectCollection("pagedimlyt_entry");
            for (DynamicObject pageDim : pageDimLayoutEntry) {
                String dimBdType = pageDim.getString("pagedimlyt_dimbdtype");
                // Only layout entries that point at a system dimension are candidates; other
                // base-data types are skipped.
                if (!Objects.equals(dimBdType, "cff_dimension"))
                    continue;
                Long dimId = pageDim.getLong("pagedimlyt_dim.id");
                if (!Objects.equals(currencyDimId, dimId))
                    continue;
                // Only the first default member is used, and it is wrapped in an array because
                // predictcurrency holds several values.
                DynamicObjectCollection defaultFilterMemberColl = pageDim.getDynamicObjectCollection("pagedimlyt_defaultfilter");
                Optional<Long> firstCurrencyId = defaultFilterMemberColl.stream()
                        .map(dy -> dy.getLong("fbasedataid.id"))
                        .findFirst();
                if (firstCurrencyId.isPresent()) {
                    getModel().setValue("predictcurrency", new Object[]{firstCurrencyId.get()});
                } else {
                    getModel().setValue("predictcurrency", null);
                }
            }
        }

    }


    /**
     * 默认报告币
     *
     * @param bodySystem 当前体系
     */
    private void initReportCurrency(DynamicObject bodySystem) {
        // 默认本位币
        long currencySourceId = bodySystem.getLong("currency.id");
        // Enabled currency members of the system. The default is the member whose sourceid equals
        // the system's own currency; otherwise the member numbered CNY; otherwise the first member
        // returned.
        DynamicObjectCollection currencyMemColl = QueryServiceHelper.query("cff_member", "id,number,sourceid",
                new QFilter[]{new QFilter("bodysystem", QCP.equals, bodySystem.getLong("id"))
                        , new QFilter("dimtype", QCP.equals, CffDimensionEnum.CURRENCY.getNumber())
                        , new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())});

        if (EmptyUtil.isNoEmpty(currencyMemColl)) {
            // Fallback choice: the CNY member if present, else the first row. For example, members
            // USD and EUR with neither matching the system currency give USD.
            Long elseCurrencyId = currencyMemColl.stream().filter(i -> Objects.equals(i.getString("number"), "CNY"))
                    .map(i -> i.getLong("id"))
                    .findFirst().orElseGet(() -> currencyMemColl.get(0).getLong("id"));

            // The system currency match, when present, takes priority over the fallback.
            Long currencyId = currencyMemColl.stream().filter(i -> i.getLong("sourceid") == currencySourceId)
                    .map(i -> i.getLong("id"))
                    .findFirst().orElse(elseCurrencyId);

            getModel().setValue("reportcurrency", currencyId);
        }
    }

    /**
     * Chooses the default period type from the system's applicable report types: the one with the
     * lowest getScoreByPeriodType score. A monthly type (score 1) wins over daily (40) or
     * quarterly (50).
     */
    private void initPeriodType(DynamicObject bodySystem) {
        // 默认最小预测类型
        List<Object> reportTypeIds = bodySystem.getDynamicObjectCollection("applyrereportentry").stream()
                .map(o -> o.getDynamicObject("rerporttype"))
                .map(i -> i.getLong("id")).collect(Collectors.toList());
        // Loads id and report cycle for every applicable type so each can be scored.
        DynamicObjectCollection reportTypeColl = QueryServiceHelper.query("cff_periodtype", "id,orgreportcycle",
                new QFilter[]{new QFilter("id", QCP.in, reportTypeIds)});

        DynamicObject reportTypeObj = reportTypeColl.stream()
                .min(Comparator.comparing(o -> getScoreByPeriodType(o.getString("orgreportcycle"))))
                .orElse(null);
        // No applicable type leaves the period type field unchanged.
        if (EmptyUtil.isNoEmpty(reportTypeObj)) {
            getModel().setValue("periodtype", reportTypeObj.getLong("id"));
        }
    }

    /**
     * Sets the begin period to the default member for the current date and returns whether a
     * period id was found, so periodTypeChange can clear the dependent fields otherwise.
     */
    private boolean initBeginPeriod(DynamicObject bodySystem) {
        // 默认预测期间：当前系统日期所属期间
        Long beginPeriodId = getDefaultBeginPeriodId(bodySystem);
        if (EmptyUtil.isNoEmpty(beginPeriodId)) {
            getModel().setValue("beginperiod", beginPeriodId);
            return true;
        }
        return false;
    }

    /**
     * Sets the scheme flagged as default for the chosen system and model, provided it is enabled
     * and released. Without a model, or without a default scheme, the field is cleared.
     */
    private void initDefaultScheme() {
        DynamicObject predictModel = (DynamicObject) this.getModel().getValue("predictmodel");
        Long defaultSchemeId = null;
        if (EmptyUtil.isNoEmpty(predictModel)) {
            DynamicObject bodySystem = (DynamicObject) getModel().getValue("bodysystem");
            // The field is written with setValWithoutDataChanged, so the analysescheme case in
            // propertyChanged does not run; that is why initFilterColumn calls initCurrencyMember
            // explicitly afterwards.
            if (EmptyUtil.isEmpty(bodySystem)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "analysescheme", null);
                return;
            }
            // queryOne returns a single match; when several schemes carry the default flag, which
            // one comes back is left to the query.
            DynamicObject defaultScheme = QueryServiceHelper.queryOne("cff_analyse_scheme", "id",
                    new QFilter[]{new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())
                            , new QFilter("bodysys", QCP.equals, bodySystem.getPkValue())
                            , new QFilter("defaultscheme", QCP.equals, BaseEnableEnum.ENABLE.getValue())
                            , new QFilter("releasests", QCP.equals, BaseEnableEnum.ENABLE.getValue())
                            , new QFilter("predictionmodel", QCP.equals, predictModel.getPkValue())});
            defaultSchemeId = null != defaultScheme ? defaultScheme.getLong("id") : null;

        }

        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "analysescheme", defaultSchemeId);
    }

    /**
     * Finds the period member of the selected period type whose date range contains today, ordered
     * by level descending so the deepest matching level comes first. It returns 0L when no period
     * type is set or nothing matches.
     */
    private Long getDefaultBeginPeriodId(DynamicObject bodySystem) {
        Date currentDate = DateUtils.getCurrentDate();
        DynamicObject reportType = (DynamicObject) getModel().getValue("periodtype");
        if (EmptyUtil.isEmpty(reportType)) {
            return 0L;
        }
        QFilter filter = new QFilter("bodysystem", QCP.equals, bodySystem.getLong("id"))
                .and("dimtype", QCP.equals, CffDimensionEnum.PERIOD.getNumber())
                .and("reporttype", QCP.equals, reportType.getLong("id"));
        filter.and("appid", QCP.equals, AppTypeEnum.CFF.getCode());
        // Both ends are inclusive, so a period ending today still counts as current.
        filter.and("startdate", "<=", currentDate);
        filter.and("enddate", ">=", currentDate);

        // A row limit of -1 returns every match; only the first, deepest one is used.
        List<Object> ids =
                QueryServiceHelper.queryPrimaryKeys("cff_member", new QFilter[]{filter}, "level desc", -1);

        if (EmptyUtil.isEmpty(ids)) {
            return 0L;
        }
        return (Long) ids.get(0);
    }

    /**
     * Ranks period types for initPeriodType, where the lowest score wins: MONTH 1, MONTH_WEEK 20,
     * YEAR_WEEK 30, DAY 40, QUARTER 50, HALF_YEAR 60, YEAR 100, TEN_DAY 110.
     */
    public static int getScoreByPeriodType(String type) {
        PeriodType periodType = PeriodType.getByNumber(type);
        // An unknown type string makes getByNumber return null, which requireNonNull turns into an
        // exception instead of a score.
        switch (Objects.requireNonNull(periodType)) {
            case DAY:
                return 40;
            case MONTH_WEEK:
                return 20;
            case YEAR_WEEK:
                return 30;
            case MONTH:
                return 1;
            case QUARTER:
                return 50;
            case HALF_YEAR:
                return 60;
            case TEN_DAY:
                return 110;
            case YEAR:
                return 100;
            default:
                return 0;
        }
    }


    /**
     * Derives the ids of predictNum consecutive periods starting at the begin period. It writes
     * them to predictperiodscope when any are found and returns them; without a system or begin
     * period it returns an empty list.
     */
    private List<Long> setPeriodScopeByPredictNum() {
        Object bodySystemObj = getModel().getValue("bodysystem");
        Object beginPeriodObj = getModel().getValue("beginperiod");
        if (EmptyUtil.isEmpty(beginPeriodObj) || EmptyUtil.isEmpty(bodySystemObj)) {
            return new ArrayList<>(0);
        }
        // predictnum is read without a null check, so this assumes the field always holds a
        // number; the system reset sets it to 1.
        BigDecimal predictNum = (BigDecimal) getModel().getValue("predictnum");
        DynamicObject beginPeriod = (DynamicObject) beginPeriodObj;
        long periodMemberId = beginPeriod.getLong("id");
        // The full system is loaded so PeriodHelper can walk its period dimension.
        FundPlanSystem system = BodySystemRepository.loadSystem(((DynamicObject) bodySystemObj).getLong("id"));
        if (EmptyUtil.isEmpty(system)) {
            return new ArrayList<>(0);
        }

        List<Long> periodScopes = PeriodHelper.getPeriodScopeByNum(system, periodMemberId, predictNum.intValue());
        // An empty result leaves any earlier scope in the field, although the empty list is still
        // returned to getQueryDTO.
        if (EmptyUtil.isNoEmpty(periodScopes))
            getModel().setValue("predictperiodscope", periodScopes.toArray());

        return periodScopes;
    }

    /**
     * Renders a built workbook into the spreadsheet control. It deletes the rows and columns of
     * the previous render, stores the new size, writes values, merges and styles, restores menus,
     * sizes rows and columns, applies outlines and hidden columns, then freezes and locks the
     * sheet.
     */
    public void updateReport(Book book) {
        if (null == book) {
            return;
        }
        Sheet sheet = book.getSheet();

        List<Cell> cells = sheet.getCellList();
        // The previous render's size lives in the page cache. On the first render both keys are
        // missing and nothing is deleted.
        String rowStr = getView().getPageCache().get("cache:book:row");
        String colStr = getView().getPageCache().get("cache:book:col");
        if (null != rowStr && null != colStr) {
            int maxRowCnt = Integer.parseInt(rowStr);
            int maxColCnt = Integer.parseInt(colStr);
            List<Integer> rows = new ArrayList<>(maxRowCnt);
            List<Integer> cols = new ArrayList<>(maxColCnt);
            for (int i = 0; i < maxRowCnt; i++) {
                rows.add(i);
            }
            for (int i = 0; i < maxColCnt; i++) {
                cols.add(i);
            }
            // Deletes rows 0..n-1 and columns 0..m-1 of the previous render. For example, a cached
            // size of 30 rows and 8 columns deletes indexes 0 to 29 and 0 to 7.
            this.getSpreadCommandInvoker().deleteRowCol(rows, cols);
        }
        Integer maxRow = sheet.getRows().size();
        Integer maxCol = sheet.getCols().size();
        // The new size is cached before drawing, so the next render knows how much to delete.
        getView().getPageCache().put("cache:book:row", maxRow.toString());
        getView().getPageCache().put("cache:book:col", maxCol.toString());

        getSpreadCommandInvoker().appendRowCols(sheet.getRows().size(), sheet.getCols().size());
        getSpreadCommandInvoker().updateCellValue2(sheet.getCellList());

        // Only cells with a non-zero row or column span are turned into merge areas.
        List<Cell> spanCells = cells.stream().filter(Objects::nonNull)
                .filter(o -> o.getColSpan() != 0 || o.getRowSpan() != 0).collect(Collectors.toList());
        // The spans are passed to converCoord minus one, as extents from the anchor cell. For
        // example, a cell with rowSpan 2 and colSpan 3 passes 1 and 2.
        List<CellArea> spanCellAreas = spanCells.stream().filter(Objects::nonNull)
                .map(o -> new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1)))
                .collect(Collectors.toList());
        getSpreadCommandInvoker().setSpan(spanCellAreas);
        List<Cell> styledCells = book.getSheet().getCellList().stream().filter(Objects::nonNull)
                .filter(o -> Objects.nonNull(o.getStyleInfo())).collect(Collectors.toList());
        // Each styled cell becomes an area style over its own range, using the same coordinate
        // conversion as the merges.
        List<AreasStyle> areasStyles = styledCells.stream().filter(Objects::nonNull)
                .map(o -> {
                    AreasStyle as = new AreasStyle();
                    CellArea ca = new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1));
                    as.setRange(Collections.singletonList(ca));
                    as.setStyle(o.getStyleInfo());
                    return as;
                }).collect(Collectors.toList());
        getSpreadCommandInvoker().setCellStyle(areasStyles);

        // The context menu and toolbar are set up again after each render.
        initCommand();
        getSpreadCommandInvoker().setColsAutoFit(sheet.getCols());
        getSpreadCommandInvoker().setRowsAutoFit(sheet.getRows());
        // A fixed row height of 25 is applied after auto-fit, so it decides the final row height.
        getSpreadCommandInvoker().setRowsHeight(sheet.getRows(), 25);
        // Row outlines come from the book's structure through the command chain.
        new SetRowOutlineCmdChain(this.getSpreadCommandInvoker(), book).execCommand();
        // Hides the columns recorded in the cached cell metadata.
        hideCol();
        // The freeze position is built from the sheet's row and column end indexes, with a grey
        // freeze-line colour.
        SheetFrozenInfo sfi = new SheetFrozenInfo(
                book.getSheet().getRowEndInx(),
                0, book.getSheet().getColEndInx(), 0);
        sfi.setFlc("#666666");
        getSpreadCommandInvoker().frozenSheet(sfi);

        // Locks the single sheet so the rendered report cannot be edited.
        getSpreadCommandInvoker().lockSheets(Collections.singletonList("Sheet1"));
    }

    /**
     * Renames the report tab; an empty name leaves the current caption.
     */
    public void updateTabName(String name) {
        if (EmptyUtil.isNoEmpty(name)) {
            TabPage tabPage = this.getView().getControl("tabreport");
            tabPage.setText(new LocaleString(name));
        }
    }


    /**
     * Hides every column listed in the cached metadata's hide set. It does nothing when no
     * metadata or no hidden columns exist.
     */
    private void hideCol() {
        String metaJson = getPageCache().get("cache_cell_meta");
        CacheCellMeta cacheCellMeta = CffSerializeUtil.deserialize(metaJson, CacheCellMeta.class);
        if (EmptyUtil.isEmpty(cacheCellMeta))
            return;
        Set<Integer> hideColSet = cacheCellMeta.getHideColSet();
        if (EmptyUtil.isEmpty(hideColSet))
            return;
        this.getSpreadCommandInvoker().setColumnsVisible(new ArrayList<>(hideColSet), false);
    }

    /**
     * Opens the forecast detail list filtered to the given ids in a new main tab.
     */
    public void showForecastList(List<Long> ids) {
        ListShowParameter linkSearchFormShow = createLinkSearchFormShow(ids, "cff_forecast_detail");
        this.getView().showForm(linkSearchFormShow);
    }

    /**
     * Opens one prediction record in view mode in a new main tab.
     */
    public void showPredictRecord(Long id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("cff_predictionrecord");
        showParameter.setPkId(id);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the stock balance list filtered to the given ids in a new main tab.
     */
    public void showStockBalanceList(List<Long> ids) {
        ListShowParameter linkSearchFormShow = createLinkSearchFormShow(ids, "cff_stockbalance");
        this.getView().showForm(linkSearchFormShow);
    }

    /**
     * Shows the large board linked to the current scheme inside the large-board tab. It shows an
     * error naming the board when the scheme has no board id or the board record no longer exists.
     */
    public void showLargeBoard(AnalyseReportQueryDTO queryDTO) {
        DynamicObject analyseScheme = (DynamicObject) this.getModel().getValue("analysescheme");
        // The bill number is used both in the error text and as the configtag parameter of the
        // board form.
        String largeBoardBillNo = analyseScheme.getString("largeboard");
        Object largeBoardId = analyseScheme.get("largeboardid");
        if (EmptyUtil.isEmpty(largeBoardId) || !QueryServiceHelper.exists("gbs_largeboard", largeBoardId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前预测分析方案关联的“大屏看板（%1$s）”不存在，请检查预测分析方案配置。",
                    "AnalyseSchemePreViewPlugin_0", "tmc-cff-formplugin",
                    new Object[]{largeBoardBillNo}));
            return;
        }

        // The serialized query and the scheme number let the board form load the same data as the
        // report.
        FormShowParameter param = new FormShowParameter();
        param.getCustomParams().put("configtag", largeBoardBillNo);
        param.getCustomParams().put("analysetplnumber", queryDTO.getAnalyseSchemeNumber());
        param.getCustomParams().put("queryDTO", CffSerializeUtil.serialize(queryDTO));
        param.getCustomParams().put("preview", false);
        param.getCustomParams().put("appnum", "gbs");
        param.getCustomParams().put("entityname", "gbs_rp_design_show");
        // Passes the same permission item that permissionCheck uses.
        param.getCustomParams().put("permitemid", "47150e89000000ac");
        param.setFormId("gbs_rp_design_show");
        // InContainer with target tabpageap places the board inside the large-board tab instead of
        // a new window.
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabpageap");

        this.getView().showForm(param);
    }

    /**
     * Exposes this page's cache to code that holds only the view interface.
     */
    public IPageCache getViewCache() {
        return this.getPageCache();
    }

    /**
     * Builds a standard list view for the given entity form, filtered to the given ids, in a new
     * main tab, with a custom flag marking it as opened from a link search.
     */
    public static ListShowParameter createLinkSearchFormShow(List<Long> ids, String formId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listShowParameter.setBillFormId(formId);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setCustomParam("param_from_link_search_child", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // ids must not be null because it is converted to an array; an empty list gives an IN
        // filter over no values.
        listFilterParameter.setFilter(new QFilter("id", QCP.in, ids.toArray()));
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }


    /**
     * Attaches this plugin as the before-F7 listener to every control key in AnalyseReportProp's
     * list and to cashflowsetting, so beforeF7Select can narrow their lookups.
     */
    private void initF7Widget() {
        // Each key must name a BasedataEdit control, because the cast is unchecked.
        AnalyseReportProp.f7BeforeSelectControls.stream()
                .map(i -> (BasedataEdit) getControl(i))
                .forEach(i -> i.addBeforeF7SelectListener(this));
        BasedataEdit cashflowsetting = this.getControl("cashflowsetting");
        cashflowsetting.addBeforeF7SelectListener(this);
    }


    /**
     * Shows the text as a tip; null or empty text is ignored.
     */
    public void showWarnMessage(String s) {
        if (EmptyUtil.isNoEmpty(s)) {
            this.getView().showTipNotification(s);
        }
    }

    /**
     * Applies the export permission control to the URL, then starts the download; an empty URL
     * does nothing.
     */
    public void downloadFile(String url) {
        if (EmptyUtil.isNoEmpty(url)) {
            DownloadPermissionHelper.controlExportPermission(url, getView());
            this.getView().download(url);
        }
    }

    /**
     * Shows or hides all rows recorded as having only empty values in the cached metadata; it does
     * nothing when there is no metadata or no such rows.
     */
    public void controlEmptyRow(boolean visible) {
        String metaJson = getPageCache().get("cache_cell_meta");
        CacheCellMeta cacheCellMeta = CffSerializeUtil.deserialize(metaJson, CacheCellMeta.class);
        if (EmptyUtil.isEmpty(cacheCellMeta))
            return;
        List<Integer> rows = cacheCellMeta.getAllEmptyValRows();
        if (EmptyUtil.isEmpty(rows))
            return;

        if (!CollectionUtils.isEmpty(rows)) {
            this.getSpreadCommandInvoker()
                    .setRowsVisible(rows, visible);
        }
    }

    /**
     * Parses the simulation selection JSON from predictbizdatabillno_TAG into a map of key to
     * value list. It returns an empty map when the field is empty, so callers can test emptiness
     * without a null check.
     */
    private Map<String, List<Object>> getPredictDataMap() {
        Map<String, List<Object>> selectIdMap = new HashMap<>(0);
        Object predictDataBillTagObj = this.getModel().getValue("predictbizdatabillno_TAG");
        // The stored value is converted with toString before parsing, so a non-string value must
        // still render as the JSON text.
        if (EmptyUtil.isNoEmpty(predictDataBillTagObj)) {
            selectIdMap = CffSerializeUtil.deserializeJson(predictDataBillTagObj.toString(), HashMap.class);
        }

        return selectIdMap;
    }


}

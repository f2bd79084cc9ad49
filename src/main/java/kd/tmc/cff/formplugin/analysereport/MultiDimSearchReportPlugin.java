/*
 * Runs a spreadsheet-based multi-dimension report form whose searches are built from the report
 * filter, the dimension combo, the member scope field and several page-cache entries. When opened
 * from a parent page with custom parameters, afterCreateNewData copies the parent's filter values
 * into the model and caches the drill-down scope, the analysis template and a
 * dimension-id-to-caption map, then starts a search. Every search path (filter search, dimension
 * or member change, refresh) ends in search, which builds a query DTO in getQueryDTO and hands it
 * to MultiDimSearchReportController. That controller receives this plugin as its
 * IMultiDimSearchView, whose public methods it can call. Those caches must be filled before the
 * first search, because getQueryDTO reads them.
 */
package kd.tmc.cff.formplugin.analysereport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.tmc.cff.business.dto.analysereport.MultiDimSearchReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.mvc.controller.analysereport.MultiDimSearchReportController;
import kd.tmc.cff.business.mvc.controller.analysetpl.AnalyseSchemeController;
import kd.tmc.cff.business.mvc.view.analysereport.IMultiDimSearchView;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.helper.DownloadPermissionHelper;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.cff.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.cff.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.cff.spread.utils.ExcelUtils;
import kd.tmc.cff.spread.widget.CellArea;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;
import kd.tmc.cff.spread.widget.SheetFrozenInfo;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.cff.spread.widget.style.AreasStyle;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MultiDimSearchReportPlugin extends AbstractSpreadPlugin implements SearchListener, BeforeF7SelectListener, IMultiDimSearchView {

    /**
     * Created lazily by getOrCreateSchemeController and then reused for the life of this plugin
     * instance.
     */
    private AnalyseSchemeController analyseSchemeController;

    /**
     * Created lazily by getOrCreateMultiDimSearchController with this plugin as its view.
     */
    private MultiDimSearchReportController multiDimSearchReportController;

    public AnalyseSchemeController getOrCreateSchemeController() {
        if (analyseSchemeController == null) {
            analyseSchemeController = new AnalyseSchemeController();
        }
        return analyseSchemeController;
    }

    /**
     * Passes this plugin to the controller so it can reach the view methods below.
     */
    public MultiDimSearchReportController getOrCreateMultiDimSearchController() {
        if (multiDimSearchReportController == null) {
            multiDimSearchReportController = new MultiDimSearchReportController(this);
        }
        return multiDimSearchReportController;
    }

    /**
     * Key of the spread control that the inherited spread command invoker works against.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void initialize() {
        super.initialize();
        ReportFilter reportFilter = getControl("reportfilterap");
        reportFilter.addSearchListener(this);
        MulBasedataEdit mulBasedataEdit = getControl("memberscope");
        mulBasedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A form opened without a parent page or custom parameters stops here, so it gets no
        // preset filters, no cached template or drill-down scope, and no automatic search.
        if (Objects.isNull(formShowParameter.getParentPageId()) || Objects.isNull(formShowParameter.getCustomParams()) || formShowParameter.getCustomParams().isEmpty()){
            return;
        }
        //赋值预测分析报表过滤字段
        this.getModel().setValue("bodysystem", formShowParameter.getCustomParam("bodysystem"));
        this.getModel().setValue("predictmodel", formShowParameter.getCustomParam("predictmodel"));
        this.getModel().setValue("analysescheme", formShowParameter.getCustomParam("analysescheme"));
        this.getModel().setValue("predictorg", formShowParameter.getCustomParam("predictorg"));
        this.getModel().setValue("periodtype", formShowParameter.getCustomParam("periodtype"));
        this.getModel().setValue("beginperiod", formShowParameter.getCustomParam("beginperiod"));
        this.getModel().setValue("predictnum", formShowParameter.getCustomParam("predictnum"));
        // The parameter arrives as a List and the multi-select field takes an array; an absent
        // parameter stays null.
        Object[] periodScopeArray = Optional.ofNullable(formShowParameter.getCustomParam("predictperiodscope")).map(i -> ((List<?>) i).toArray()).orElseGet(() -> null);
        this.getModel().setValue("predictperiodscope", periodScopeArray);
        Object[] predictCurrencyArray = Optional.ofNullable(formShowParameter.getCustomParam("predictcurrency")).map(i -> ((List<?>) i).toArray()).orElseGet(() -> null);
        this.getModel().setValue("predictcurrency", predictCurrencyArray);
        this.getModel().setValue("reportcurrency", formShowParameter.getCustomParam("reportcurrency"));
        this.getModel().setValue("amountunit", formShowParameter.getCustomParam("amountunit"));
        this.getModel().setValue("exratetable", formShowParameter.getCustomParam("exratetable"));
        this.getModel().setValue("exchangeratedate", formShowParameter.getCustomParam("exchangeratedate"));
        // The model field and the custom-parameter key have different names; this value is the
        // JSON that getPredictDataMap parses later.
        this.getModel().setValue("predictbizdatascope_tag", formShowParameter.getCustomParam("predictbizdatabillno_TAG"));

        //下探后数据
        Object selectDimJson = formShowParameter.getCustomParam("linkSearchSelectDimScope");
        // Stored as a string so getQueryDTO can deserialize it into DimensionInfoBean objects on
        // every search.
        this.getPageCache().put("selectDimScope", selectDimJson.toString());

        //赋值页面缓存中模板数据
        Long schemeId = Optional.ofNullable(this.getModel().getValue("analysescheme")).map(i -> ((DynamicObject) i).getLong("id")).orElseGet(() -> 0L);
        Long modelId = Optional.ofNullable(this.getModel().getValue("predictmodel")).map(i -> ((DynamicObject) i).getLong("id")).orElseGet(() -> 0L);
        AnalyseTplTemplateDTO analyseTplTemplateDTO = getOrCreateSchemeController().loadAnalyseTemplateByParam(schemeId, modelId);
        // The template is serialized into the page cache so getQueryDTO can reuse it on later
        // searches without loading it again.
        this.getPageCache().put("cacheParentTemplate", CffSerializeUtil.serialize(analyseTplTemplateDTO));
        // Template dimensions without a type are dropped, and the rest are sorted by
        // CffDimensionEnum.multiReportDimOrder, which sets the combo's item order.
        List<AnalyseTplTemplateDimDTO> allTemplateDim = analyseTplTemplateDTO.getAllTemplateDim().stream()
                .filter(i -> Objects.nonNull(i.getDimType())).sorted(Comparator.comparing(i -> CffDimensionEnum.multiReportDimOrder(i.getDimType())))
                .collect(Collectors.toList());

        String selectedItem = null;
        Map<Long, LocaleString> dimNameMap = new HashMap<>(allTemplateDim.size());
        ComboEdit comboEdit = this.getControl("dimtype");
        List<ComboItem> comboItems = new ArrayList<>(allTemplateDim.size());
        // METRIC and PERIOD are never offered. CUSTOM, COMPANY and SETLTMENT are offered only when
        // placed on the page and use the template's dimension name as caption. All other types are
        // always offered and use the enum name. Each item's value is the dimension id as a string.
        for (AnalyseTplTemplateDimDTO templateDimDTO : allTemplateDim) {
            CffDimensionEnum dimType = templateDimDTO.getDimType();
            if (dimType == CffDimensionEnum.METRIC || dimType == CffDimensionEnum.PERIOD){
                continue;
            } else if (dimType == CffDimensionEnum.CUSTOM || dimType == CffDimensionEnum.COMPANY || dimType == CffDimensionEnum.SETLTMENT) {
                //自定义维度、公司、结算对象：仅页面维度显示
                if (templateDimDTO.getLocation().inPage()) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(templateDimDTO.getDimensionId().toString());
                    LocaleString caption = new LocaleString(templateDimDTO.getDimensionName());
                    comboItem.setCaption(caption);
                    comboItems.add(comboItem);
                    dimNameMap.put(templateDimDTO.getDimensionId(), caption);
                }
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(templateDimDTO.getDimensionId().toString());
            LocaleString caption = new LocaleString(dimType.getName());
            comboItem.setCaption(caption);
            comboItems.add(comboItem);
            dimNameMap.put(templateDimDTO.getDimensionId(), caption);
            // ORG becomes the default selection; if several ORG entries exist the last one wins,
            // and if none exists selectedItem stays null.
            if (dimType == CffDimensionEnum.ORG){
                selectedItem = templateDimDTO.getDimensionId().toString();
            }
        }
        comboEdit.setComboItems(comboItems);
        // Set without a property-change event so propertyChanged does not clear memberscope and
        // start an extra search before the explicit one below.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "dimtype", selectedItem);
        // Lets propertyChanged look up the caption for memberscope when the dimension changes.
        this.getPageCache().put("cacheDimIdNameMap", CffSerializeUtil.serializeJson(dimNameMap));
        MulBasedataEdit mulBasedataEdit = this.getControl("memberscope");
        // The caption matches the default ORG selection made above.
        mulBasedataEdit.setCaption(new LocaleString(CffDimensionEnum.ORG.getName()));

        ReportFilter control = this.getControl("reportfilterap");
        control.setCollapse(true);
        // Runs the first search through the filter control, so it follows the same path as a user
        // search.
        control.search();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changedata = e.getChangeSet()[0];
        Object oldValue = changedata.getOldValue();
        Object newValue = changedata.getNewValue();
        // This is a reference comparison, so equal but distinct objects still go through the
        // switch.
        if (newValue == oldValue) {
            return;
        }
        switch (propName) {
            case "dimtype":
                //维度更新，清空成员范围，且更新成员范围名称
                if (EmptyUtil.isNoEmpty(newValue)) {
                    // The selected members belong to the previous dimension, so they are cleared.
                    // No change event is raised, so this does not trigger its own search.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "memberscope", null);
                    LocaleString name = null;
                    String dimIdNameMapJson = this.getPageCache().get("cacheDimIdNameMap");
                    if (EmptyUtil.isNoEmpty(dimIdNameMapJson)) {
                        Map<Long, LocaleString> dimIdNameMap = CffSerializeUtil.deserializeJson(dimIdNameMapJson, HashMap.class);
                        // If the map is missing or has no entry for the new id, the caption is set
                        // to null.
                        name = dimIdNameMap.get(Long.parseLong(newValue.toString()));
                    }
                    MulBasedataEdit mulBasedataEdit = this.getControl("memberscope");
                    mulBasedataEdit.setCaption(name);

                    ReportFilter control = this.getControl("reportfilterap");
                    control.search();
                }
                break;
            case "memberscope":
                // Any change of members reruns the search with the new scope.
                ReportFilter control = this.getControl("reportfilterap");
                control.search();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String controlKey = beforeF7SelectEvent.getProperty().getName();
        switch (controlKey) {
            case "memberscope":
                // dimtype holds the dimension id as a string, and an empty value becomes "".
                String dimId = Optional.ofNullable(this.getModel().getValue("dimtype")).map(Object::toString).orElseGet(() -> "");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysystem");

                // With a null event, getQueryDTO reads the query parameter cached by the last
                // search, so the allowed members follow the filters of the report currently shown.
                List<Long> memberScopeIds = getOrCreateMultiDimSearchController().loadMemberScopeIdsByParam(getQueryDTO(null));
                // Members must belong to the same body system and the selected dimension, be
                // enabled, and appear in the id list returned by the controller.
                QFilter filter = new QFilter("bodysystem", "=", systemDy.getLong("id"));
                filter.and("dimension", "=", Long.parseLong(dimId));
                filter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
                filter.and("id", "in", memberScopeIds);
                showParameter.getListFilterParameter().setFilter(filter);
                break;
            default:
                break;
        }
    }

    /**
     * Called by the report filter for every search. The event's parameter is passed through
     * getQueryDTO, which also caches it for later null-event calls.
     */
    public void search(SearchEvent searchEvent) {
        MultiDimSearchReportQueryDTO queryDTO = getQueryDTO(searchEvent);
        getOrCreateMultiDimSearchController().loadMultiDimAnalyseReportByParam(queryDTO);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "exportexcel":
                // Export uses the cached query parameter, so it reflects the last search, not
                // filter edits that have not been searched yet.
                getOrCreateMultiDimSearchController().export(getQueryDTO(null));
                break;
            case "showemptyrow":
                // Both row operations act only on rows listed as empty in cache_cell_meta.
                controlEmptyRow(true);
                break;
            case "hideemptyrow":
                controlEmptyRow(false);
                break;
            case "refresh":
                ReportFilter control = this.getControl("reportfilterap");
                // Refresh goes through the filter control and not straight to the controller, so
                // it rebuilds the DTO exactly as a user search does.
                control.search();
                break;
            case "print":
                getSpreadCommandInvoker().print();
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the spread from a Book. First it deletes the rows and columns recorded by the
     * previous draw, for example rows 0..9 and columns 0..4 after a 10x5 report. It then records
     * the new size, appends rows and columns, writes values, spans and styles, sets up the menus,
     * fits sizes, applies row outlines, freezes headers and locks the sheet. On the first call
     * nothing is cached, so nothing is deleted. A null book leaves the spread unchanged.
     */
    public void updateReport(Book book) {
        if (null == book)
            return;
        Sheet sheet = book.getSheet();
        List<Cell> cells = sheet.getCellList();
        String rowStr = getView().getPageCache().get("cache:book:row");
        String colStr = getView().getPageCache().get("cache:book:col");
        if (null != rowStr && null != colStr) {
            int maxRowCnt = Integer.parseInt(rowStr);
            int maxColCnt = Integer.parseInt(colStr);
            List<Integer> rows = new ArrayList<>(maxRowCnt);
            List<Integer> cols = new ArrayList<>(maxColCnt);
            for (int i = 0; i < maxRowCnt; i++)
                rows.add(i);
            for (int i = 0; i < maxColCnt; i++)
                cols.add(i);
            getSpreadCommandInvoker().deleteRowCol(rows, cols);
        }
        Integer maxRow = sheet.getRows().size();
        Integer maxCol = sheet.getCols().size();
        // These counts must be saved before the next call, because that call uses them to remove
        // exactly this grid.
        getView().getPageCache().put("cache:book:row", maxRow.toString());
        getView().getPageCache().put("cache:book:col", maxCol.toString());
        getSpreadCommandInvoker().appendRowCols(sheet.getRows().size(), sheet.getCols().size());
        getSpreadCommandInvoker().updateCellValue2(sheet.getCellList());
        // Only cells that span more than themselves become merge areas.
        List<Cell> spanCells = cells.stream().filter(Objects::nonNull).filter(o -> o.getColSpan() != 0 || o.getRowSpan() != 0).collect(Collectors.toList());
        // The spans are turned into extents, so a cell with rowSpan 2 and colSpan 3 gets row
        // offset 1 and column offset 2 from its own coordinate. Note that converCoord takes the
        // column before the row.
        List<CellArea> spanCellAreas = spanCells.stream().filter(Objects::nonNull).map(o -> new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1))).collect(Collectors.toList());
        getSpreadCommandInvoker().setSpan(spanCellAreas);
        // Each styled cell becomes its own one-range style area, sized with the same span
        // arithmetic as the merges.
        List<Cell> styledCells = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(o -> Objects.nonNull(o.getStyleInfo())).collect(Collectors.toList());
        List<AreasStyle> areasStyles = styledCells.stream().filter(Objects::nonNull).map(o -> {
            AreasStyle as = new AreasStyle();
            CellArea ca = new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1));
            as.setRange(Collections.singletonList(ca));
            as.setStyle(o.getStyleInfo());
            return as;
        }).collect(Collectors.toList());
        getSpreadCommandInvoker().setCellStyle(areasStyles);
        // Context-menu and toolbar setup is reapplied on every redraw.
        initCommand();
        getSpreadCommandInvoker().setColsAutoFit(sheet.getCols());
        getSpreadCommandInvoker().setRowsAutoFit(sheet.getRows());
        // A fixed height of 25 is applied after the auto-fit calls.
        getSpreadCommandInvoker().setRowsHeight(sheet.getRows(), 25);
        new SetRowOutlineCmdChain(getSpreadCommandInvoker(), book).execCommand();
        // Freezes the rows and columns up to the sheet's row and column end indexes, with a
        // frozen-line colour.
        SheetFrozenInfo sfi = new SheetFrozenInfo(book.getSheet().getRowEndInx(), 0, book.getSheet().getColEndInx(), 0);
        sfi.setFlc("#666666");
        getSpreadCommandInvoker().frozenSheet(sfi);
        // Locks the sheet named Sheet1 so the report cannot be edited.
        getSpreadCommandInvoker().lockSheets(Collections.singletonList("Sheet1"));
    }

    /**
     * Builds the toolbar and right-click items with paste-all and clear-contents hidden. The
     * shown-items argument is null.
     */
    private void initCommand() {
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        new InitialToolbarAndRightKeyItemGenerator(null, hideItems).generatorChain(getSpreadCommandInvoker()).execCommand();
    }

    /**
     * Gives the controller access to this form's page cache through the view interface.
     */
    public IPageCache getViewCache() {
        return this.getPageCache();
    }

    /**
     * An empty url is ignored. Export permission is checked before the browser download is
     * started.
     */
    public void downloadFile(String url) {
        if (EmptyUtil.isNoEmpty(url)) {
            DownloadPermissionHelper.controlExportPermission(url, this.getView());
            this.getView().download(url);
        }
    }

    /**
     * Builds the controller query. With no event, the query parameter comes from
     * ReportCacheManager for this page id. With an event, its parameter is used and also written
     * to that cache, so later null-event calls (F7 filtering, export) see the same filters. If the
     * event carries no parameter, the cached one is used.
     */
    private MultiDimSearchReportQueryDTO getQueryDTO(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam;
        if (null == searchEvent) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        } else {
            reportQueryParam = searchEvent.getRepotParam();
            if (Objects.isNull(reportQueryParam)) {
                reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
            } else {
                ReportCacheManager.getInstance().getCache().setReportQueryParam(this.getView().getPageId(), reportQueryParam);
            }
        }

        // Filter items with null values are dropped, and for a duplicated property name the first
        // value is kept.
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream().filter(o -> o.getValue() != null).collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue,(a, b) -> a));
        // These entries are read as required. bodysystem, predictmodel, analysescheme, predictorg,
        // periodtype, beginperiod, predictnum and reportcurrency are dereferenced below without a
        // check.
        DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObject predictModel = (DynamicObject) filterItemMap.get("predictmodel");
        DynamicObject analyseScheme = (DynamicObject) filterItemMap.get("analysescheme");
        DynamicObject org = (DynamicObject) filterItemMap.get("predictorg");
        DynamicObject periodType = (DynamicObject) filterItemMap.get("periodtype");
        DynamicObject beginPeriod = (DynamicObject) filterItemMap.get("beginperiod");
        BigDecimal predictNum = (BigDecimal) filterItemMap.get("predictnum");

        // An empty currency selection leaves currencyIds null, whereas an empty period scope
        // further down gives an empty list.
        List<Long> currencyIds = null;
        DynamicObjectCollection predictCurrencyColl = (DynamicObjectCollection) filterItemMap.get("predictcurrency");
        if (EmptyUtil.isNoEmpty(predictCurrencyColl)) {
            currencyIds = predictCurrencyColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }

        //预测范围
        DynamicObjectCollection predictScopeColl = (DynamicObjectCollection) filterItemMap.get("predictperiodscope");
        List<Long> periodIds = Collections.emptyList();
        if (EmptyUtil.isNoEmpty(predictScopeColl)) {
            periodIds = predictScopeColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }

        DynamicObject reportCurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        String amountUnit = (String)filterItemMap.get("amountunit");
        DynamicObject exrateTable = (DynamicObject) filterItemMap.get("exratetable");
        Date exrateRateDate = (Date) filterItemMap.get("exchangeratedate");

        MultiDimSearchReportQueryDTO queryDTO = new MultiDimSearchReportQueryDTO();
        queryDTO.setSystemId(bodySystem.getLong("id"));
        queryDTO.setPredictModelId(predictModel.getLong("id"));
        queryDTO.setAnalyseSchemeId(analyseScheme.getLong("id"));
        queryDTO.setPredictOrgId(org.getLong("id"));
        queryDTO.setPeriodTypeId(periodType.getLong("id"));
        queryDTO.setBeginPeriodId(beginPeriod.getLong("id"));
        queryDTO.setPredictNum(predictNum.intValue());
        queryDTO.setPredictCurrencyId(currencyIds);
        queryDTO.setReportCurrencyId(reportCurrency.getLong("id"));
        queryDTO.setAmountUnit(amountUnit);
        // The exchange-rate table is optional and is only set when present.
        if (EmptyUtil.isNoEmpty(exrateTable)) {
            queryDTO.setExrateTable(exrateTable.getLong("id"));
        }
        queryDTO.setExchangeRateDate(exrateRateDate);
        queryDTO.setPredictPeriodScope(periodIds);

        //聚合维度信息
        String dimScopeJson = this.getPageCache().get("selectDimScope");
        if (EmptyUtil.isNoEmpty(dimScopeJson)) {
            List<DimensionInfoBean> dimensionInfoBeans = CffSerializeUtil.deserializeList(dimScopeJson, DimensionInfoBean.class);
            queryDTO.setDimensionInfoBeans(dimensionInfoBeans);
        }

        Object dimIdObj = this.getModel().getValue("dimtype");
        if(EmptyUtil.isNoEmpty(dimIdObj)) {
            // The combo value is the dimension id as a string.
            queryDTO.setDimensionId(Long.parseLong(dimIdObj.toString()));
        }
        Object memberScopeObj = this.getModel().getValue("memberscope");
        if(EmptyUtil.isNoEmpty(memberScopeObj)){
            DynamicObjectCollection memberScopeColl = (DynamicObjectCollection) memberScopeObj;
            // Each row of the multi-select field holds the chosen member under fbasedataid.
            List<Long> ids = memberScopeColl.stream().map(i -> i.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            queryDTO.setMemberScopeIds(ids);
        }
        // This is the template cached in afterCreateNewData.
        AnalyseTplTemplateDTO templateDTO = CffSerializeUtil.deserialize(this.getPageCache().get("cacheParentTemplate"), AnalyseTplTemplateDTO.class);
        queryDTO.setTemplateDTO(templateDTO);

        Map<String, List<Object>> selectIdMap = getPredictDataMap();
        //业务数据id
        if (EmptyUtil.isNoEmpty(selectIdMap)) {
            // Every key except billNoList is treated as a list of numeric ids and merged into one
            // list; billNoList supplies bill numbers. For example,
            // {"a":["1","2"],"billNoList":["X"]} gives ids [1, 2] and bill numbers ["X"].
            List<Long> predictDataIds = selectIdMap.entrySet().stream().filter(i -> !i.getKey().equals("billNoList")).map(Map.Entry::getValue)
                    .flatMap(Collection::stream).map(i -> Long.parseLong(i.toString())).collect(Collectors.toList());
            queryDTO.setPredictDataIds(predictDataIds);

            List<String> predictDataBillNos = selectIdMap.entrySet().stream().filter(i -> i.getKey().equals("billNoList")).map(Map.Entry::getValue)
                    .flatMap(Collection::stream).map(Object::toString).collect(Collectors.toList());
            queryDTO.setPredictDataBillNos(predictDataBillNos);
        }

        return queryDTO;
    }

    /**
     * Returns an empty map when predictbizdatascope_tag is empty; otherwise returns its JSON
     * parsed into a map of lists.
     */
    private Map<String, List<Object>> getPredictDataMap() {
        Map<String, List<Object>> selectIdMap = new HashMap<>(0);
        Object predictDataBillTagObj = this.getModel().getValue("predictbizdatascope_tag");
        if (EmptyUtil.isNoEmpty(predictDataBillTagObj)){
            selectIdMap = CffSerializeUtil.deserializeJson(predictDataBillTagObj.toString(), HashMap.class);
        }
        return selectIdMap;
    }

    /**
     * Shows or hides the rows listed as empty in the cell metadata cached under cache_cell_meta.
     * If that metadata is missing or lists no empty rows, the spread is left unchanged.
     */
    public void controlEmptyRow(boolean visible) {
        String metaJson = getPageCache().get("cache_cell_meta");
        CacheCellMeta cacheCellMeta = CffSerializeUtil.deserialize(metaJson, CacheCellMeta.class);
        if (EmptyUtil.isEmpty(cacheCellMeta)) {
            return;
        }
        List<Integer> rows = cacheCellMeta.getAllEmptyValRows();
        if (EmptyUtil.isEmpty(rows)) {
            return;
        }
        if (!CollectionUtils.isEmpty(rows)) {
            getSpreadCommandInvoker().setRowsVisible(rows, visible);
        }
    }

    /**
     * Empty messages are ignored; anything else is shown as a tip notification.
     */
    public void showWarnMessage(String s) {
        if (EmptyUtil.isNoEmpty(s)){
            getView().showTipNotification(s);
        }
    }

}

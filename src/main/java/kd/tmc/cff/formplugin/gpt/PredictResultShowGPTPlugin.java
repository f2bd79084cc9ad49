/*
 * Drives the form that shows the results of a GPT-assisted cash-flow prediction. It reads the
 * query, template, suggestion and report data that the calling analysis report page left in its
 * page cache, and builds from them header labels, option-dimension combo filters and an entry grid
 * with one row per subject and option-member combination and one column per forecast period. Combo
 * changes and the refresh controls rebuild the grid from that same cached data. The "adopt" and
 * "switchsetting" operations act on the analysis page's view and push its pending UI actions to
 * the client, and tab selection opens a trend board inside the tab.
 */
package kd.tmc.cff.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PredictAlgoEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.utils.AmountUtil;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 智能预测（GPT）-预测结果
 */
public class PredictResultShowGPTPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Form numbers passed as the "configtag" parameter when a trend tab opens the board form; the
     * in/out trend tab uses the first and the fund trend tab uses the second.
     */
    public static final String LARGE_BOARD_INOUT_TREND_NUMBER = "cff_gpt_session_inouttrand";
    public static final String LARGE_BOARD_FUND_TREND_NUMBER = "cff_gpt_session_fundtrand";


    /**
     * Registers this plugin as the tab listener so tabSelected fires, and registers the refresh
     * label and image for click so both reach the same refresh path.
     */
    @Override
    public void initialize() {
        super.initialize();
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners("refreshlabelap", "refreshimageap");
    }

    /**
     * Populates the whole form once, when a new data model is created for the page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initPredictShow();
    }

    /**
     * Only the three option-dimension combos trigger a grid rebuild, and only the first entry of
     * the change set is examined.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        Object oldValue = changedata.getOldValue();

        // The combos are also written through setValWithoutPropChgEvt during initialisation and
        // refresh, so this guard is only a further defence against no-op changes causing a full
        // reload.
        if (Objects.equals(newValue, oldValue)) {
            return;
        }

        switch (key) {
            case "customcombo1":
            case "customcombo2":
            case "customcombo3":
                reloadEntryData();
                break;
            default:
        }
    }


    /**
     * Opens the matching trend board each time one of the two trend tabs is selected; any other
     * tab key is ignored.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case "tabinouttrand":
                showLargeBoardByNumber(LARGE_BOARD_INOUT_TREND_NUMBER, tabKey);
                break;
            case "tabfundtrand":
                showLargeBoardByNumber(LARGE_BOARD_FUND_TREND_NUMBER, tabKey);
                break;
            default:
                break;
        }
    }

    /**
     * Both refresh controls reset the combos to their first members and rebuild the grid, unlike a
     * combo change, which keeps the current selection.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "refreshlabelap":
            case "refreshimageap":
                refreshEntryData();
                break;
            default:
        }
    }


    /**
     * Routes both guarded operations through checkHistorySession and passes the localized
     * operation name that is placed in the tip shown when the operation is refused.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "adopt":
                checkHistorySession(args, ResManager.loadKDString("采纳预测结果", "PredictResultShowGPTPlugin_5", "tmc-cff-formplugin", new Object[0]));
                break;
            case "switchsetting":
                checkHistorySession(args, ResManager.loadKDString("切换预测方案", "PredictResultShowGPTPlugin_7", "tmc-cff-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Lets the operation proceed when there are no custom params, no "analysePageId", or when the
     * analysis page cache still holds "queryDTO" and a "traceid" is set with no
     * cff_predictionrecord row for that session. It cancels in every other case: the query is
     * gone, the trace id is empty, or a record already exists for the session. The tip goes to the
     * analysis view if it is still in the session, else to this view, and is pushed at once
     * because that view may not belong to the current request.
     */
    private void checkHistorySession(BeforeDoOperationEventArgs args, String operateName) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isEmpty(customParams)) {
            return;
        }
        Object pageId = customParams.get("analysePageId");
        if (EmptyUtil.isEmpty(pageId)) {
            return;
        }
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId.toString());
        Object queryDTO = pageCache.get("queryDTO");
        if (EmptyUtil.isNoEmpty(queryDTO)) {
            Object traceId = this.getModel().getValue("traceid");
            if (EmptyUtil.isNoEmpty(traceId)) {
                int count = TmcDataServiceHelper.count("cff_predictionrecord", new QFilter[]{new QFilter("sessionid", "=", traceId)});
                if (count <= 0) {
                    return;
                }
            }
        }
        // Reaching this point means "analysePageId" was non-empty above, so toString cannot see
        // null here.
        Object analysePageId = this.getView().getFormShowParameter().getCustomParam("analysePageId");
        IFormView view = SessionManager.getCurrent().getView(analysePageId.toString());
        if (EmptyUtil.isEmpty(view)) {
            view = this.getView();
        }
        String errorMsg = ResManager.loadKDString("不支持基于历史对话操作“%1$s”，请进入“资金预测分析”报表界面，点击“智能预测”操作后重新发起智能预测流程。", "PredictResultShowGPTPlugin_4", "tmc-cff-formplugin", new Object[0]);
        view.showTipNotification(String.format(errorMsg, operateName));
        asyncExecuteViewCommand(view);
        args.setCancel(true);
    }

    /**
     * Each case runs only after the operation has finished; handleAdopt also checks the operation
     * result, while handleSwitch runs whatever the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "adopt":
                handleAdopt(afterDoOperationEventArgs);
                break;
            case "switchsetting":
                this.handleSwitch();
                break;
        }
    }

    /**
     * The order matters. The cached strings are copied into model fields first, because
     * initCustomCombo and initEntryData read "analysescheme_tag" from the model, and
     * initCustomCombo must run before initEntryData because it sets the combo values and the
     * "optionDimMemberMap" page-cache entry used for filtering. The asserts stop the load when the
     * system or the prediction model named in the query cannot be loaded.
     */
    private void initPredictShow() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isEmpty(customParams)) {
            return;
        }
        this.getModel().setValue("traceid", customParams.get("traceId"));
        Object pageId = customParams.get("analysePageId");
        // Unlike checkHistorySession, there is no empty check on "analysePageId" before toString.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId.toString());
        Object queryDTO = pageCache.get("queryDTO");
        if (EmptyUtil.isEmpty(queryDTO)) {
            return;
        }
        this.getModel().setValue("querydto_tag", queryDTO);
        this.getModel().setValue("gptsuggest_tag", pageCache.get("gptSuggest"));
        this.getModel().setValue("analysescheme_tag", pageCache.get("templateDTO"));
        // The query arrives as plain JSON, while the template and report data are compressed
        // strings read through deCompress and deCompressList.
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTO.toString(), AnalyseReportQueryDTO.class);
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictResultShowGPTPlugin_1", "tmc-cff-formplugin", new Object[0]));
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(analyseReportQueryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictResultShowGPTPlugin_2", "tmc-cff-formplugin", new Object[0]));
        this.initHeadInfo(analyseReportQueryDTO, fundPlanSystem);
        this.initCustomCombo(fundPlanSystem);
        this.initEntryGrid(fundPlanSystem);
        this.initEntryData(fundPlanSystem, predictionModelDTO, analyseReportQueryDTO);
    }

    /**
     * Maps each option dimension of the template that has a member scope to the next free combo,
     * customcombo1 to customcombo3. Each combo gets the dimension name as caption and the scope
     * members that exist in the system as items, and the first valid member is selected without
     * firing propertyChanged. For each combo key, the chosen dimension id and member id are stored
     * in the page cache as "optionDimMemberMap", which the refresh and filter logic later read.
     */
    private void initCustomCombo(FundPlanSystem fundPlanSystem) {
        Object analyseSchemeTag = this.getModel().getValue("analysescheme_tag");
        if (EmptyUtil.isEmpty(analyseSchemeTag)) {
            return;
        }
        AnalyseTplTemplateDTO analyseTplTemplateDTO = CffSerializeUtil.deCompress(analyseSchemeTag.toString(), AnalyseTplTemplateDTO.class);
        if (EmptyUtil.isEmpty(analyseTplTemplateDTO)) {
            return;
        }
        // Builds a lookup from dimension id to its members' id-to-name map; a duplicate member id
        // within one dimension keeps the first name.
        Map<Long, Map<Long, String>> memberMapByDimId = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, dimension -> dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, DimMember::getName, (a, b) -> a))));
        List<AnalyseTplTemplateDimDTO> optionTplDimList = analyseTplTemplateDTO.getAllTemplateDim().stream().filter(i -> CffDimensionEnum.isOptionDim(i.getDimType())).collect(Collectors.toList());
        // Every combo and both refresh controls start hidden, so a template with no usable option
        // dimension shows none of them.
        this.getView().setVisible(false, "customcombo1", "customcombo2", "customcombo3", "refreshimageap", "refreshlabelap");
        Map<String, Map<Long, Long>> optionDimMemberMap = new HashMap<>(4);
        int customIndex = 1;
        String customPropStr = "customcombo%s";
        String customProp;
        for (AnalyseTplTemplateDimDTO optionDimension : optionTplDimList) {
            List<Long> memberScope = optionDimension.getMemberScope();
            if (EmptyUtil.isEmpty(memberScope)) {
                continue;
            }
            // customIndex advances only when a combo is filled, so template option dimensions that
            // are skipped leave no gaps in the combo numbering.
            customProp = String.format(customPropStr, customIndex);
            ComboEdit comboEdit = this.getControl(customProp);
            comboEdit.setCaption(new LocaleString(optionDimension.getDimensionName()));
            Map<Long, String> memberScopeMap = memberMapByDimId.get(optionDimension.getDimensionId());
            if (EmptyUtil.isEmpty(memberScopeMap)) {
                continue;
            }
            Map<Long, Long> dimMemberMap = new HashMap<>(4);
            // Starts at 0L, and the first scope member whose name resolves replaces it. The scope
            // order decides the default: for scope [7, 3] where only 3 has a name, both the combo
            // and the cached map get member 3.
            Long firstMemId = 0L;
            List<ComboItem> items = new ArrayList<>(memberScope.size());
            for (Long memId : memberScope) {
                String memName = memberScopeMap.get(memId);
                if (EmptyUtil.isEmpty(memName)) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(memName));
                comboItem.setValue(memId.toString());
                items.add(comboItem);
                if (EmptyUtil.isEmpty(firstMemId)) {
                    firstMemId = memId;
                }
            }
            comboEdit.setComboItems(items);
            // Sets the default without firing propertyChanged, which would otherwise rebuild the
            // grid before initEntryData runs.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), customProp, firstMemId.toString());
            dimMemberMap.put(optionDimension.getDimensionId(), firstMemId);
            optionDimMemberMap.put(customProp, dimMemberMap);
            this.getView().setVisible(true, new String[]{customProp});
            // The refresh controls are shown only once at least one combo is in use.
            if (customIndex == 1) {
                this.getView().setVisible(true, new String[]{"refreshimageap", "refreshlabelap"});
            }
            customIndex++;
        }
        // Written even when no combo was filled, in which case it holds an empty map.
        this.getPageCache().put("optionDimMemberMap", CffSerializeUtil.serializeJson(optionDimMemberMap));
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * Fills the currency and amount-unit fields, and the combined "currency/unit" label only when
     * both resolve. It sets the title from the query's predict count and hides the switch button
     * unless more than one enabled prediction setting exists for this system and period type.
     */
    private void initHeadInfo(AnalyseReportQueryDTO analyseReportQueryDTO, FundPlanSystem fundPlanSystem) {
        Long reportCurrencyId = analyseReportQueryDTO.getReportCurrencyId();
        Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        DimMember reportCurrencyDimMember = currencyDim.getDimMemberById(reportCurrencyId);
        if (EmptyUtil.isNoEmpty(reportCurrencyDimMember)) {
            this.getModel().setValue("reportcurrency", reportCurrencyDimMember.getName());
        }
        AmountUnitEnum amountUnitEnum = AmountUnitEnum.get(analyseReportQueryDTO.getAmountUnit());
        if (EmptyUtil.isNoEmpty(amountUnitEnum)) {
            this.getModel().setValue("amountunit", amountUnitEnum.getName());
        }

        if (EmptyUtil.isNoEmpty(reportCurrencyDimMember) && EmptyUtil.isNoEmpty(amountUnitEnum)) {
            Label currencyLabel = this.getControl("currencylabel");
            currencyLabel.setText(reportCurrencyDimMember.getName() + "/" + amountUnitEnum.getName());
        }

        Integer predictNum = analyseReportQueryDTO.getPredictNum();
        String titleStr = ResManager.loadKDString("未来%1$s期的现金流预测分析", "PredictResultShowGPTPlugin_6", "tmc-cff-formplugin", new Object[0]);
        Label titleLabel = this.getControl("titlelabelap");
        titleLabel.setText(String.format(titleStr, predictNum));

        Long systemId = analyseReportQueryDTO.getSystemId();
        Long periodTypeId = analyseReportQueryDTO.getPeriodTypeId();
        // Counts cff_predictsetting rows with the query's system, the same period type in
        // "useperiodtype", and enable "1"; with zero or one match there is nothing to switch to.
        int settingCount = TmcDataServiceHelper.count("cff_predictsetting", new QFilter[]{new QFilter("bodysys", "=", systemId), new QFilter("useperiodtype.fbasedataid.id", "=", periodTypeId), new QFilter("enable", "=", "1")});
        if (settingCount <= 1) {
            this.getView().setVisible(false, new String[]{"btn_switch"});
        }
    }

    /**
     * Rebuilds the grid for the current combo selections, reloading the system and the model from
     * the stored query JSON, because nothing from the first load is kept in fields.
     */
    private void reloadEntryData() {
        Object queryDTO = this.getModel().getValue("querydto_tag");
        if (EmptyUtil.isEmpty(queryDTO)) {
            return;
        }
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTO.toString(), AnalyseReportQueryDTO.class);
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictParamPrepareGPTAction_0", "tmc-cff-formplugin", new Object[0]));
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(analyseReportQueryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictResultShowGPTPlugin_2", "tmc-cff-formplugin", new Object[0]));

        this.initEntryData(fundPlanSystem, predictionModelDTO, analyseReportQueryDTO);
    }

    /**
     * Same reload as reloadEntryData, but first writes each combo back to the member cached by
     * initCustomCombo, so a refresh restores the default selection before rebuilding.
     */
    private void refreshEntryData() {
        Object queryDTO = this.getModel().getValue("querydto_tag");
        if (EmptyUtil.isEmpty(queryDTO)) {
            return;
        }
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTO.toString(), AnalyseReportQueryDTO.class);
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictParamPrepareGPTAction_0", "tmc-cff-formplugin", new Object[0]));
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(analyseReportQueryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictResultShowGPTPlugin_2", "tmc-cff-formplugin", new Object[0]));

        String optionDimMemberMapJson = this.getPageCache().get("optionDimMemberMap");
        // Without the cached map, refresh does nothing at all, not even the reload.
        if (EmptyUtil.isEmpty(optionDimMemberMapJson)) {
            return;
        }
        Map<String, Map<Long, Long>> optionDimMemberMap = CffSerializeUtil.deserializeJson(optionDimMemberMapJson, Map.class);
        for (Map.Entry<String, Map<Long, Long>> optionEntry : optionDimMemberMap.entrySet()) {
            String customProp = optionEntry.getKey();
            Map<Long, Long> dimMap = optionEntry.getValue();
            // Each cached value map holds exactly one dimension-to-member pair, so the first value
            // is the default member for that combo.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), customProp, dimMap.values().iterator().next());
        }
        this.initEntryData(fundPlanSystem, predictionModelDTO, analyseReportQueryDTO);
    }

    /**
     * Turns the report data items into grid rows. Only GPT results are used; they are filtered by
     * the selected option members and grouped by subject plus option-dimension members. Each group
     * becomes one row: the subject name, the cash-flow attribute, the algorithm and the metrics
     * come from the group's first item, and one converted amount is added per period. Rows are
     * sorted by subject sort code, any missing period cell is set to "0", and the grid entries are
     * replaced in one batch.
     */
    private void initEntryData(FundPlanSystem fundPlanSystem, PredictionModelDTO modelDTO, AnalyseReportQueryDTO queryDTO) {
        AnalyseTplTemplateDTO analyseTplTemplateDTO = null;
        Object analyseSchemeTag = this.getModel().getValue("analysescheme_tag");
        if (EmptyUtil.isNoEmpty(analyseSchemeTag)) {
            analyseTplTemplateDTO = CffSerializeUtil.deCompress(analyseSchemeTag.toString(), AnalyseTplTemplateDTO.class);
        }
        // The template is required here, unlike in initCustomCombo, which just returns without it,
        // so a missing or undecodable template stops the rebuild with the "template expired"
        // message.
        CffAssertUtil.isNotNull(analyseTplTemplateDTO, ResManager.loadKDString("模板已失效，请重新进行智能预测。", "PredictResultShowGPTPlugin_3", "tmc-cff-formplugin", new Object[0]));

        List<GPTReportDataDTO> gptReportDataDTOs = getGptReportDataDTOS();
        if (EmptyUtil.isEmpty(gptReportDataDTOs)) {
            return;
        }
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Collects the period member ids used by any data item, so only periods that have data get
        // a column.
        Set<Object> periodScopeId = gptReportDataDTOs.stream().map(GPTReportDataDTO::getDataDTO).filter(Objects::nonNull).map(i -> i.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId())).filter(Objects::nonNull).collect(Collectors.toSet());
        List<PeriodMember> periodMemList = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(i -> periodScopeId.contains(i.getId())).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());

        // Ordering by start date gives the column names: with three periods of data, the earliest
        // maps to period1 and the latest to period3, matching the headers set in initEntryGrid.
        Map<Long, String> periodIndexMap = new HashMap<>(periodMemList.size());
        String periodProp = "period%s";
        int index = 1;
        for (PeriodMember periodMember : periodMemList) {
            String periodColName = String.format(periodProp, index);
            periodIndexMap.put(periodMember.getId(), periodColName);
            index++;
        }

        List<AnalyseTplTemplateDimDTO> optionTplDimList = analyseTplTemplateDTO.getAllTemplateDim().stream().filter(i -> CffDimensionEnum.isOptionDim(i.getDimType())).collect(Collectors.toList());
        Map<Long, Long> optionDimensionMap = new HashMap<>(4);
        // Builds the dimension-to-member filter from the current combo values. A combo with no
        // value falls back to the cached default member, while a combo with a value is paired with
        // the dimension id recorded for that combo key. Combos are matched to template option
        // dimensions by position, as in initCustomCombo.
        String optionDimMemberMapJson = this.getPageCache().get("optionDimMemberMap");
        if (EmptyUtil.isNoEmpty(optionDimMemberMapJson)) {
            Map<String, Map<Long, Long>> optionDimMemberMap = CffSerializeUtil.deserializeJson(optionDimMemberMapJson, Map.class);
            int customIndex = 1;
            String customPropStr = "customcombo%s";
            String customProp;
            for (AnalyseTplTemplateDimDTO optionDimension : optionTplDimList) {
                customProp = String.format(customPropStr, customIndex);
                Object memberId = this.getModel().getValue(customProp);
                customIndex++;
                if (EmptyUtil.isEmpty(memberId)) {
                    Map<Long, Long> optionDimMap = optionDimMemberMap.get(customProp);
                    if (EmptyUtil.isEmpty(optionDimMap)) {
                        continue;
                    }
                    Long memId = optionDimMap.get(optionDimension.getDimensionId());
                    if (EmptyUtil.isEmpty(memId)) {
                        continue;
                    }
                    optionDimensionMap.put(optionDimension.getDimensionId(), memId);
                } else {
                    Map<Long, Long> optionDimMap = optionDimMemberMap.get(customProp);
                    if (EmptyUtil.isEmpty(optionDimMap)) {
                        continue;
                    }
                    Long dimId = optionDimMap.keySet().iterator().next();
                    optionDimensionMap.put(dimId, Long.valueOf(memberId.toString()));
                }
            }
        }

        AmountUnitEnum amountUnitEnum = AmountUnitEnum.get(queryDTO.getAmountUnit());
        Set<Long> summarySubjectIds = modelDTO.getSubjectIds(PredictionInputTypeEnum::isSummaryTerm);
        Set<Long> optionDimId = fundPlanSystem.getOptionDimensionByDimType().stream().map(Dimension::getId).collect(Collectors.toSet());

        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, AccountMember> accountIdMap = subjectDim.getAllDimMemberList(AccountMember.class).stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1, v2) -> v1));

        // 按科目+选项维度对数据进行汇总
        Map<DimensionInfoBean, Map<String, Object>> entryMapGroupBySubject = new HashMap<>(16);
        // 构建科目数据
        for (GPTReportDataDTO gptReportDataDTO : gptReportDataDTOs) {
            // Items that are not GPT results are never shown, not even as an empty row.
            if (!gptReportDataDTO.isGPTResult()) {
                continue;
            }
            ReportDataDTO dataDTO = gptReportDataDTO.getDataDTO();
            DimensionInfoBean dimensionInfoBean = dataDTO.getDimensionInfoBean();

            Object subjectId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            Object periodMemId = dimensionInfoBean.getMemberByDimensionId(periodDim.getId());
            // An item must carry both a subject and a period member, or it cannot be placed in a
            // row or a column.
            if (EmptyUtil.isEmpty(subjectId) || EmptyUtil.isEmpty(periodMemId)) {
                continue;
            }
            // 过滤与当前所选选项维度成员不一致的数据
            if (EmptyUtil.isNoEmpty(optionTplDimList)) {
                // unmatchedCount counts the selected option members that this item has not matched
                // yet, and the item is kept only when every selected member matches. For example,
                // with the selection {10:101, 20:202}, an item with member 101 on dimension 10 and
                // 203 on dimension 20 ends at 1 and is skipped.
                int unmatchedCount = optionDimensionMap.size();
                List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
                for (Long dimId : dimensionIdList) {
                    Long memberId = optionDimensionMap.get(dimId);
                    if (EmptyUtil.isEmpty(memberId)) {
                        continue;
                    }
                    Object dataMemId = dimensionInfoBean.getMemberByDimensionId(dimId);
                    if (Objects.equals(memberId, dataMemId)) {
                        unmatchedCount--;
                    }
                }
                if (NumberUtils.greaterThan(unmatchedCount, 0)) {
                    continue;
                }
            }

            // Subjects that are no longer in the system's subject dimension are dropped.
            AccountMember accountMember = accountIdMap.get((Long) subjectId);
            if (EmptyUtil.isEmpty(accountMember)) {
                continue;
            }
            // 根据科目 + 选项维度合并数据
            DimensionInfoBean groupKey = new DimensionInfoBean();
            // The grouping key holds the subject plus the item's members on every option dimension
            // of the system, not just the selected ones. Items whose keys compare equal fill one
            // row.
            groupKey.addDimensionInfo(subjectDim.getId(), subjectId);
            dimensionInfoBean.getDimensionIdList().forEach(dimId -> {
                if (optionDimId.contains(dimId)) {
                    groupKey.addDimensionInfo(dimId, dimensionInfoBean.getMemberByDimensionId(dimId));
                }
            });
            // The row's descriptive columns come from whichever item creates the group first;
            // later items in the same group only add period amounts.
            Map<String, Object> entryMap = entryMapGroupBySubject.get(groupKey);
            if (EmptyUtil.isEmpty(entryMap)) {
                entryMap = new HashMap<>();
                entryMap.put("subjects", accountMember.getName());
                CashFlowAttrEnum cashFlowAttr = accountMember.getCashFlowAttr();
                entryMap.put("cashflow", cashFlowAttr.getName());
                // Summary-term subjects of the model and balance-type subjects get a blank
                // algorithm. The others show the item's algorithm name, or the stock-predict name
                // when the item's algorithm number resolves to no enum value.
                if (summarySubjectIds.contains((Long) subjectId) || FlowType.isBalance(accountMember.getFlowType().getNumber())) {
                    entryMap.put("predictalgo", "");
                } else {
                    PredictAlgoEnum predictAlgoEnum = PredictAlgoEnum.getByNumber(gptReportDataDTO.getPredictAlgo());
                    entryMap.put("predictalgo", EmptyUtil.isEmpty(predictAlgoEnum) ? PredictAlgoEnum.STOCK_PREDICT.getName() : predictAlgoEnum.getName());
                }
                entryMap.put("importmsg", gptReportDataDTO.getImportInfoMsg());
                // MAPE and SMAPE are multiplied by 100 for display, while MAE, RMSE, MASE and R2
                // are only rounded.
                entryMap.put("maeValue", formatMetricValue(gptReportDataDTO.getMaeValue(), false));
                entryMap.put("mapeValue", formatMetricValue(gptReportDataDTO.getMapeValue(), true));
                entryMap.put("rmseValue", formatMetricValue(gptReportDataDTO.getRmseValue(), false));
                entryMap.put("maseValue", formatMetricValue(gptReportDataDTO.getMaseValue(), false));
                entryMap.put("smapevalue", formatMetricValue(gptReportDataDTO.getSmapeValue(), true));
                entryMap.put("r2value", formatMetricValue(gptReportDataDTO.getR2Value(), false));
                entryMapGroupBySubject.put(groupKey, entryMap);
            }

            // Periods missing from periodIndexMap have no column, so the amount is skipped,
            // although the row itself was already created above.
            String periodPropName = periodIndexMap.get((Long) periodMemId);
            if (EmptyUtil.isEmpty(periodPropName)) {
                continue;
            }
            // Converts the replacement value from unit ONE to the report's chosen unit, then
            // rounds it HALF_UP to two decimals; a converted 12345.678 is stored as 12345.68. If
            // two items in a group share a period, the later one overwrites the earlier.
            BigDecimal convertUnitAmt = AmountUtil.convert(AmountUnitEnum.ONE, amountUnitEnum, gptReportDataDTO.getReplaceValue());
            BigDecimal convertAmt = CommonUtils.getBigDecimalValue(convertUnitAmt).setScale(2, RoundingMode.HALF_UP);
            entryMap.put(periodPropName, convertAmt);
        }
        // Maps subject names to sort codes; where two subjects share a name, the first one's sort
        // code is used for both.
        Map<String, String> sortCodeBySubjectName = subjectDim.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getName, DimMember::getSortCode, (a, b) -> a));
        List<Map<String, Object>> sortedRows = entryMapGroupBySubject.values().stream()
                .sorted((o1, o2) -> {
                    Object subjectName1 = o1.get("subjects");
                    Object subjectName2 = o2.get("subjects");
                    if (subjectName1 == null && subjectName2 == null) {
                        return 0;
                    } else if (subjectName1 == null) {
                        return -1;
                    } else if (subjectName2 == null) {
                        return 1;
                    }
                    // Rows with a null subject sort first, and names with no sort code compare as
                    // an empty string, so they sort ahead of any coded subject.
                    return sortCodeBySubjectName.getOrDefault(subjectName1, "").compareTo(sortCodeBySubjectName.getOrDefault(subjectName2, ""));
                })
                .collect(Collectors.toList());
        Collection<String> periodPropColl = periodIndexMap.values();
        for (Map<String, Object> rowData : sortedRows) {
            for (String periodColProp : periodPropColl) {
                // Fills every period column the row lacks with the string "0", so a subject with
                // no data for a period shows zero rather than blank.
                rowData.putIfAbsent(periodColProp, "0");
            }
        }
        // Loads the sorted rows into "entryentity" in one batch; the final true argument is passed
        // through to the helper unchanged.
        TmcViewInputHelper.batchFillEntity("entryentity", (AbstractFormDataModel) this.getModel(), sortedRows, true);
    }

    /**
     * Prefers the compressed data stored in "reportdata_tag", and on first use copies it there
     * from the analysis page's big-object cache. Later rebuilds then keep working from this form's
     * own model, even if the analysis page cache changes. With no custom params, it returns an
     * empty list even when the tag is set.
     */
    private List<GPTReportDataDTO> getGptReportDataDTOS() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isEmpty(customParams)) {
            return Collections.emptyList();
        }

        Object dataTag = this.getModel().getValue("reportdata_tag");
        if (EmptyUtil.isNoEmpty(dataTag)) {
            return CffSerializeUtil.deCompressList(dataTag.toString(), GPTReportDataDTO.class);
        }
        Object pageId = customParams.get("analysePageId");
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId.toString());
        String reportDataJson = pageCache.getBigObject("reportData");
        this.getModel().setValue("reportdata_tag", reportDataJson);
        return CffSerializeUtil.deCompressList(reportDataJson, GPTReportDataDTO.class);
    }

    /**
     * Sets each period column's header to the period name in start-date order, shows the used
     * columns and hides the rest. For example, with four periods of data, period1 to period4 are
     * titled and shown, and period5 to period15 are hidden. Columns without a matching grid
     * control are skipped.
     */
    private void initEntryGrid(FundPlanSystem fundPlanSystem) {
        List<GPTReportDataDTO> gptReportDataDTOs = getGptReportDataDTOS();
        if (EmptyUtil.isEmpty(gptReportDataDTOs)) {
            return;
        }

        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Set<Object> periodScopeId = gptReportDataDTOs.stream().map(GPTReportDataDTO::getDataDTO).filter(Objects::nonNull).map(i -> i.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId())).filter(Objects::nonNull).collect(Collectors.toSet());
        List<PeriodMember> periodMemList = periodDim.getAllDimMemberList(PeriodMember.class).stream().filter(i -> periodScopeId.contains(i.getId())).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());

        EntryGrid grid = this.getControl("entryentity");
        List<Control> controls = grid.getControls();
        Map<String, Control> gridControlsMap = controls.stream().collect(Collectors.toMap(Control::getKey, Function.identity(), (v1, v2) -> v1));
        String periodProp = "period%s";
        int index = 1;
        for (PeriodMember periodMember : periodMemList) {
            String periodColName = String.format(periodProp, index);
            grid.setColumnProperty(periodColName, "header", new LocaleString(periodMember.getName()));
            Control periodColControl = gridControlsMap.get(periodColName);
            if (EmptyUtil.isNoEmpty(periodColControl)) {
                periodColControl.getView().setVisible(true, new String[]{periodColName});
            }
            index++;
        }
        // 将未覆盖到的表头列隐藏 最大15
        for (int i = index; i < 16; i++) {
            // The loop covers period indexes up to 15; if there are more periods, columns past
            // period15 are never touched here.
            String periodColName = String.format(periodProp, i);
            Control periodColControl = gridControlsMap.get(periodColName);
            if (EmptyUtil.isNoEmpty(periodColControl)) {
                periodColControl.getView().setVisible(false, new String[]{periodColName});
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Acts only while the analysis view is still in the session. It sends the side-bar call for
     * that view's root page, runs the "gptsession" operation on the analysis view, and pushes the
     * resulting actions to the client.
     */
    private void handleSwitch() {
        Object analysePageId = this.getView().getFormShowParameter().getCustomParam("analysePageId");
        IFormView view = SessionManager.getCurrent().getView(analysePageId.toString());
        if (EmptyUtil.isEmpty(view)) {
            return;
        }
        closeAISession(view.getFormShowParameter().getRootPageId());
        view.invokeOperation("gptsession");
        asyncExecuteViewCommand(view);
    }

    /**
     * Calls the "sideBarInit" method of GaiService in the "ai"/"gai" app, with the page id and a
     * JSON config whose only entry is "switchSide" set to false.
     */
    private void closeAISession(Object pageId) {
        Map<String, Object> gaiInitConfigMap = new HashMap<>();
        gaiInitConfigMap.put("switchSide", false);
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit",
                new Object[]{pageId, JSON.toJSONString(gaiInitConfigMap)});
    }


    /**
     * Runs only when the adopt operation succeeded and returned a "recordId" in its custom data,
     * and the analysis view is still open. It then sends the side-bar call, sets
     * "predictionrecord" on the analysis view, re-runs its report filter search and pushes the
     * resulting actions.
     */
    private void handleAdopt(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (!operationResult.isSuccess()) {
            return;
        }
        Map<String, String> customData = operationResult.getCustomData();
        if (EmptyUtil.isEmpty(customData)) {
            return;
        }
        String idStr = customData.get("recordId");
        if (EmptyUtil.isEmpty(idStr)) {
            return;
        }

        Object analysePageId = this.getView().getFormShowParameter().getCustomParam("analysePageId");
        IFormView view = SessionManager.getCurrent().getView(analysePageId.toString());
        if (EmptyUtil.isEmpty(view)) {
            return;
        }
        closeAISession(view.getFormShowParameter().getRootPageId());
        // idStr must parse as a long; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        view.getModel().setValue("predictionrecord", Long.valueOf(idStr));
        ReportFilter control = view.getControl("reportfilterap");
        control.search();
        asyncExecuteViewCommand(view);
    }


    /**
     * Opens the report design show form inside the selected tab at a height of 400 pixels. It
     * passes the board number as "configtag", together with the cached query and report data, so
     * the board draws from the same prediction. It does nothing when the analysis page's query is
     * no longer cached.
     */
    private void showLargeBoardByNumber(String largeBoardNumber, String targetTabKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isEmpty(customParams)) {
            return;
        }
        Object pageId = customParams.get("analysePageId");
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId.toString());
        Object queryDTO = pageCache.get("queryDTO");
        if (EmptyUtil.isEmpty(queryDTO)) {
            return;
        }
        String reportDataJson = pageCache.getBigObject("reportData");
        // Registers this page as its own main page before showForm, so the embedded form is tied
        // to this page's session entry.
        SessionManager.getCurrent().putMainPageId(this.getView().getPageId(), this.getView().getPageId());
        FormShowParameter param = new FormShowParameter();
        param.getCustomParams().put("configtag", largeBoardNumber);
        param.getCustomParams().put("queryDTO", queryDTO);
        param.getCustomParams().put("reportData", reportDataJson);
        param.getCustomParams().put("preview", false);
        param.getCustomParams().put("gptOpen", true);
        param.getCustomParams().put("appnum", "gbs");
        param.getCustomParams().put("entityname", "gbs_rp_design_show");
        param.getCustomParams().put("permitemid", "47150e89000000ac");
        param.setFormId("gbs_rp_design_show");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetTabKey);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("400px");
        param.getOpenStyle().setInlineStyleCss(styleCss);

        this.getView().showForm(param);
    }

    /**
     * Collects the view's pending actions and wraps them in a "sendDynamicFormAction" command for
     * that page id. It pushes the command to the root page of the view's main view, or of the view
     * itself when there is no main view. This is how changes to another page's view reach the
     * client, since only the current view's actions come back in the normal response.
     */
    private static void asyncExecuteViewCommand(IFormView view) {
        List<Object> actionResult = view.getActionResult();
        Map<String, Object> arg = new HashMap<>(3);
        arg.put("pageId", view.getPageId());
        arg.put("actions", actionResult);
        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));
        IFormView mainView = view.getMainView();
        if (EmptyUtil.isEmpty(mainView)) {
            mainView = view;
        }
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
        // as "$ref" references in the pushed JSON.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, mainView.getPageId(), JSON.toJSONString(Collections.singleton(commandMain), new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        PushServiceHelper.push(message);
    }

    /**
     * Formats a numeric string to two decimals, HALF_UP, and multiplies by 100 first for
     * percentage metrics. For example, "0.12345" with multiplyHundred gives "12.35", and "3.14159"
     * without it gives "3.14". Empty input is returned as-is, and a string that does not parse is
     * returned unchanged rather than failing the row.
     */
    private String formatMetricValue(String value, boolean multiplyHundred) {
        if (EmptyUtil.isEmpty(value)) {
            return value;
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            if (multiplyHundred) {
                decimal = decimal.multiply(new BigDecimal("100"));
            }
            return decimal.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}

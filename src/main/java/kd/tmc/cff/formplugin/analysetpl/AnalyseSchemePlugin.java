/*
 * Drives the edit form for an analysis scheme, which ties a body system and prediction model to
 * row, column and page dimension layouts, analysis metrics, chart components and a large board.
 * When the form opens, afterCreateNewData and afterBindData fill defaults and set field states.
 * propertyChanged then routes each field edit to a handler, and many handlers write other fields
 * through model.setValue, which sets off further handlers. A page cache carries state between
 * events: serialized chart JSON per chart row, a copy flag, and per-row use-type change flags.
 * save() passes these to the save operation as operate-option variables.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.utils.CffChartComponentsUtil;
import kd.tmc.cff.common.enums.AppMenuEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.ChartDataSetStsEnum;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionMemberScopeEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.enums.TemplateTypeEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.property.AnalyseSchemeProp;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分析方案插件
 */
public class AnalyseSchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {

    @Override
    public void registerListener(EventObject e) {
        // The chart entry grid gets a cell-click listener so that clicking the chart_dataset cell
        // can open the chart configuration form.
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("chart_entry");
        entryGrid.addCellClickListener(this);

        // predictionmodel and analyseidx_metric share this class's beforeF7Select. The five member
        // and default-filter fields each get their own lambda from initialDimMemberF7Filter.
        BasedataEdit predictionModelEdit = (BasedataEdit)this.getView().getControl("predictionmodel");
        predictionModelEdit.addBeforeF7SelectListener(this);

        // Each call picks its entry from the property name. Any name that is not a row or column
        // field falls through to the page entry, so pagedimlyt_defaultfilter resolves to
        // pagedimlyt_entry.
        initialDimMemberF7Filter("rowdimlyt_member");
        initialDimMemberF7Filter("rowdimlyt_defaultfilter");

        initialDimMemberF7Filter("coldimlyt_member");
        initialDimMemberF7Filter("coldimlyt_defaultfilter");

        initialDimMemberF7Filter("pagedimlyt_defaultfilter");

        // 统计分析指标
        BasedataEdit metricEdit = (BasedataEdit)this.getView().getControl("analyseidx_metric");
        metricEdit.addBeforeF7SelectListener(this);

        // 大屏看板
        TextEdit largeBoard = (TextEdit)this.getControl("largeboard");
        // The large board is a text field with a click listener rather than an F7. click() opens
        // the board list, and closedCallBack handles the "largeboard" action to write the choice
        // back.
        largeBoard.addClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only two properties are handled here. Every other F7 that reaches this listener opens
        // with no extra filter.
        String name = beforeF7SelectEvent.getProperty().getName();
        if(EmptyUtil.equals(name, "predictionmodel")){

            // Prediction models are limited to the scheme's body system and to enabled records.
            // This needs bodysys to be set before the picker opens.
            DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
            QFilter filter = new QFilter("bodysys", "=", systemDy.getPkValue()).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        } else if(EmptyUtil.equals(name, "analyseidx_metric")){

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
            DynamicObjectCollection metricEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("analyseidx_entry");

            // Collects the metrics already present in analyseidx_entry. Rows with no metric are
            // dropped, so the "not in" filter below only sees real ids.
            List<Long> selectedIds = metricEntry.stream()
                    .map(dy -> dy.getDynamicObject("analyseidx_metric"))
                    .filter(EmptyUtil::isNoEmpty)
                    .map(DataEntityBase::getPkValue)
                    .map(o -> (Long)o)
                    .collect(Collectors.toList());

            // Eligible metrics must be enabled forecast-use metric members of this system that are
            // not a CFF preset type and not already chosen. Passing -1 as the last argument places
            // no row limit on the query.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_member", new QFilter[]{
                            new QFilter("bodysystem", "=", systemDy.getPkValue()),
                            new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()),
                            new QFilter("metricuse", "=", MetricMemberUseTypeEnum.FORECAST.getValue()),
                            new QFilter("metricpresettype", "not in", TemplateMetricType.listCffPresetType().stream().map(TemplateMetricType::getCode).collect(Collectors.toList())),
                            new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()),
                            // 除去已经选择的指标
                            new QFilter("id", "not in", selectedIds)
                    }, "",
                    -1);

            // 构造id过滤条件
            List<QFilter> idScope = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(ids)) {

                // The list and the tree are both narrowed to the exact ids found above. The tree
                // view then cannot offer a member that the list would reject.
                idScope.add(new QFilter("id", "in", ids));
                idScope.add(new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()));
                idScope.add(new QFilter("bodysystem", "=", systemDy.getPkValue()));

                showParameter.setCaption(ResManager.loadKDString("统计分析指标", "AnalyseSchemePlugin_12", "tmc-cff-formplugin"));
                showParameter.getListFilterParameter().setQFilters(idScope);
                showParameter.getTreeFilterParameter().setQFilters(idScope);

            } else {
                // If every eligible metric is already in the entry (for example three eligible and
                // all three chosen), the query is empty. The picker is then cancelled with a tip
                // and never opens with nothing to show.
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("无可添加的统计分析指标，请确认。","AnalyseSchemePlugin_13","tmc-cff-formplugin"));
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 上游数据
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            // 获取模型体系
            String modelId = parentView.getPageCache().get("cache:analysescheme:bodysys:id");
            if (Objects.isNull(modelId)){
                // An early return here also skips the default large-board assignment at the end of
                // the method.
                return;
            }
            if (modelId.contains("[")) {
                // The cached value can be a bracketed list. For example "[101, 202]" loses its
                // brackets, splits on commas, and the first item trimmed gives "101", so the first
                // system listed is used.
                String[] modelIdArr = modelId.replace("[","").replace("]","").split(",");
                modelId = modelIdArr[0].trim();
            }
            // Any value that is still non-numeric after that, such as an empty string, leaves the
            // form without a preset system.
            if (!StringUtils.isNumeric(modelId)){
                return;
            }
            Long systemId = Long.valueOf(modelId);
            this.getModel().setValue("bodysys", systemId);

            // The default model is the one with the lowest id for this system, or null when the
            // system has none.
            Long predictionModelId = getDefaultPredictionModel(systemId);

            // 校验预测模型的方案已存在数量
            boolean valid = this.validatePredictionModelMaxSchemeSize(systemId, predictionModelId);
            // The model is preset only while fewer than five schemes already use this system and
            // model. Otherwise the user sees a tip and must pick a model.
            if(valid) {
                this.getModel().setValue("predictionmodel", predictionModelId);
            }
        }
        // 设置默认大屏看板
        this.setLargeBoard(AnalyseSchemeProp.DEFAULT_LARGEBORD);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no body system, none of the layout setup can run, because it all filters dimensions
        // by that system.
        DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
        if (EmptyUtil.isEmpty(systemDy)){
            return;
        }
        boolean release = this.getModel().getDataEntity().getBoolean("releasests");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Stored schemes rebuild field states from their saved rows. Released schemes, and any
        // scheme opened in view mode, then have their main fields locked.
        if (OperationStatus.EDIT == status || OperationStatus.VIEW == status){
            initPageByView();
            if (release || OperationStatus.VIEW == status){
                setUnEditableView();
            }
            // Resets the dirty flag after the setup writes, so opening a stored scheme and closing
            // it does not prompt to save.
            this.getModel().setDataChanged(false);
        }
        if (OperationStatus.ADDNEW == status){
            // A new scheme first runs the same view setup over the copied or empty rows, then
            // fills defaults only where entries or dimension lists are still empty.
            initPageByView();
            initialPageIfNeed();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The copy flag tells the next save, and the chart JSON cached before it, that the chart
        // components belong to another scheme. setChartComponentCache then serializes copies with
        // the id cleared.
        this.getPageCache().put("cache:analysescheme:fromcopy:", Boolean.TRUE.toString());
        // A copied scheme always starts unreleased, whatever the state of its source.
        this.getModel().setValue("releasests", Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Row and column variants of the same field share one handler, which picks its sibling
        // property names from e.getProperty(). Fields not listed here trigger nothing extra.
        switch (name) {
            case "rowdimlist":
                rowDimListChanged(e);
                break;
            case "rowdimlyt_level":
                rowLayoutEntryLevelChanged(e);
                break;
            case "coldimlist":
                colDimListChanged(e);
                break;
            case "rowdimlyt_memberscope":
            case "coldimlyt_memberscope":
                dimMemberScopeChanged(e);
                break;
            case "rowdimlyt_filterdim":
            case "coldimlyt_filterdim":
                filterDimChanged(e);
                break;
            case "rowdimlyt_member":
            case "coldimlyt_member":
                dimLayoutMemberChanged(e);
                break;
            case "analyseidx_metric":
                analyseIdxMetricChanged(e);
                break;
            case "chart_usetype":
                chartUseTypeChanged(e);
                break;
            case "appmenu":
                appMenuChanged(e);
                break;
        }
    }

    private void rowLayoutEntryLevelChanged(PropertyChangedArgs e) {
        // Only the first change is read, since the handler works on one entry row at a time.
        ChangeData changeData = e.getChangeSet()[0];
        String oldVal = (String) changeData.getOldValue();
        String newVal = (String) changeData.getNewValue();
        // A write that leaves the level unchanged does not recompute the subtotal state.
        if (EmptyUtil.equals(oldVal, newVal)){
            return;
        }

        // 根据行维度层级是否为第一级，启用/禁用合计行
        int rowIndex = changeData.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("rowdimlyt_entry", rowIndex);
        DynamicObject rowDim = entryRowEntity.getDynamicObject("rowdimlyt_dim");
        if (EmptyUtil.isNoEmpty(rowDim)){
            // A subject dimension always keeps subtotal off and disabled, whatever its level, so
            // the level check below is skipped for it.
            String dimNumber = rowDim.getString("number");
            // 科目的合计行固定为0
            if (EmptyUtil.equals(DimsionEnums.SUBJECT.getNumber(), dimNumber)){
                // 是否合计行默认为0
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_subtotal", Boolean.FALSE, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, "rowdimlyt_subtotal");
                return;
            }
        }
        String rowEntryLevel = (String)this.getModel().getValue("rowdimlyt_level", rowIndex);
        // The level arrives as a string and is parsed, so a non-numeric level would throw here.
        // Level "1" disables the subtotal and forces it to false. Level "2" enables it and leaves
        // its value as it is.
        boolean isFirstLevel = Integer.parseInt(rowEntryLevel) == 1;
        this.getView().setEnable(!isFirstLevel, rowIndex, "rowdimlyt_subtotal");
        if (isFirstLevel){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_subtotal", Boolean.FALSE, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        // Only the large-board text field triggers an action. Other clicks fall through after the
        // base handler.
        switch (key) {
            case "largeboard":
                this.showLargeBoardList();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case "callback_chart_config":
                // The chart form returns the saved component object. The row is read now from the
                // chart entry's current row, which is the row that was current when
                // openChartConfigView opened the form.
                DynamicObject chartComponentDy = (DynamicObject)closedCallBackEvent.getReturnData();
                int row = this.getModel().getEntryCurrentRowIndex("chart_entry");
                this.setChartEntryRow(chartComponentDy, row);
                break;
            case "largeboard":
                this.handleSelectLargeBoard(closedCallBackEvent);
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key){
            // A release first checks that the scheme is not already released, then runs save(). A
            // failed save cancels the release, so only a saved state is ever released.
            case "release":
                // 查询是否已发布
                Boolean releaseSts = (Boolean)this.getModel().getValue("releasests");
                if (releaseSts != null && releaseSts){
                    this.getView().showTipNotification(ResManager.loadKDString("已发布的方案不能再发布。", "AnalyseSchemePlugin_07", "tmc-cff-formplugin"));
                    args.setCancel(true);
                    return;
                }
                OperationResult saveResult = this.save();
                if (!saveResult.isSuccess()){
                    args.setCancel(true);
                }
                break;
            case "deleteentryformetric":
                // Can cancel the delete when one of the selected metric rows holds the forecast
                // amount metric.
                this.validateBeforeDeleteMetric(args);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key){
            // A "beforesave" operation is answered by running save(), which collects the chart
            // JSON and the copy flag before it calls the real "save" operation.
            case "beforesave":
                this.save();
                break;
            case "release":
                OperationResult releaseResult = args.getOperationResult();
                // Field locking follows the operation's result, so a release or cancel-release
                // that failed leaves the form as it was.
                if (releaseResult.isSuccess()){
                    this.setUnEditableView();
                }
                break;
            case "cancelrelease":
                OperationResult cancelReleaseResult = args.getOperationResult();
                if (cancelReleaseResult.isSuccess()){
                    this.setEditableView();
                }
                break;
            case "preview":
                this.preView();
                break;
        }
    }

    /**
     * 删除统计指标校验
     * @param args
     */
    private void validateBeforeDeleteMetric(BeforeDoOperationEventArgs args){
        EntryGrid entryGrid = this.getView().getControl("analyseidx_entry");
        // Selected indexes come from the grid and are used directly as positions in the model's
        // entry collection.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection analyseIdxEntry = this.getModel().getEntryEntity("analyseidx_entry");
        for (int row : selectRows) {
            DynamicObject entryRow = analyseIdxEntry.get(row);
            DynamicObject metric = entryRow.getDynamicObject("analyseidx_metric");
            // Rows with no metric chosen can always be deleted.
            if (EmptyUtil.isEmpty(metric) || EmptyUtil.isEmpty(metric.getPkValue())){
                continue;
            }
            String metricPresetType = metric.getString("metricpresettype");
            // 预测金额不可删除
            if (Objects.equals(TemplateMetricType.FORECAST_AMT.getCode(), metricPresetType)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”不可删除。", "AnalyseSchemePlugin_09", "tmc-cff-formplugin"), TemplateMetricType.FORECAST_AMT.getName()));
                args.setCancel(true);
            }
        }
    }

    /**
     * 预览方案
     */
    private void preView(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object schemeId = dataEntity.getPkValue();
        boolean enable = this.getModel().getDataEntity().getBoolean("enable");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Preview skips saving only in edit mode on an enabled scheme. New, copied or disabled
        // schemes are saved first, and the saved id is used for the preview.
        boolean isViewSts = (OperationStatus.EDIT == status) && enable;
        if(!isViewSts) {
            OperationResult saveResult = this.save();
            if (!saveResult.isSuccess()) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，无法预览。", "AnalyseSchemePlugin_08", "tmc-cff-formplugin"));
                return;
            }
            // After a save, the new primary key replaces dataEntity.getPkValue(), which may not be
            // set yet for a new scheme.
            schemeId = saveResult.getSuccessPkIds().get(0);
        }
        Object largeBoardId = this.getModel().getValue("largeboardid");
        // The board id is checked both for a value and for a gbs_largeboard record. A deleted
        // board stops the preview with an error that shows the stored board number.
        if (EmptyUtil.isEmpty(largeBoardId) || !QueryServiceHelper.exists("gbs_largeboard",largeBoardId)) {
            String largeBoard = (String)this.getModel().getValue("largeboard");
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前预测分析方案关联的“大屏看板（%1$s）”不存在，请检查预测分析方案配置。", "AnalyseSchemePreViewPlugin_0", "tmc-cff-formplugin", largeBoard));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cff_analscm_preview");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCaption(String.format(ResManager.loadKDString("“%1$s”分析方案预览", "AnalyseSchemePlugin_14", "tmc-cff-formplugin"), dataEntity.getString("number")));
        // The preview form gets only the scheme id, as a string. It must load everything else from
        // the saved scheme.
        fsp.setCustomParam("analyse_scheme_id", String.valueOf(schemeId));
        this.getView().showForm(fsp);
    }


    /**
     * 保存
     * @return
     */
    private OperationResult save(){
        // Operate-option variables are how the save operation receives what lives only in this
        // page's cache: the copy flag and the per-row chart component JSON.
        OperateOption operateOption = OperateOption.create();
        // 额外变量缓存
        String fromCopyStr = this.getPageCache().get("cache:analysescheme:fromcopy:");
        // The copy flag is passed to one save only and then removed, so later saves of the same
        // form no longer treat it as a copy. setChartComponentCache calls made in the loop below
        // therefore see no flag.
        if (EmptyUtil.isNoEmpty(fromCopyStr) && Boolean.parseBoolean(fromCopyStr)){
            operateOption.setVariableValue("cache:analysescheme:fromcopy:", fromCopyStr);
            this.getPageCache().remove("cache:analysescheme:fromcopy:");
        }
        DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
        DynamicObject predictModelDy = (DynamicObject)this.getModel().getValue("predictionmodel");
        DynamicObjectCollection chartEntry = this.getModel().getEntryEntity("chart_entry");
        // 图表组件未配置的，创建一个默认的
        if (EmptyUtil.isNoEmpty(predictModelDy) && EmptyUtil.isNoEmpty(predictModelDy.getPkValue())) {
            Long predictModelId = (Long) predictModelDy.getPkValue();
            List<DynamicObject> defaultComponents = new ArrayList<>(0);
            for (int row = 0; row < chartEntry.size(); row++) {
                // The cache key is bound to the row index, so JSON written for row 2 is always
                // sent and read as row 2's component.
                String cacheKey = "cache:analysescheme:newchart:" + row;
                String chartComponentJson = this.getPageCache().get(cacheKey);
                // 已配置图表
                if (EmptyUtil.isNoEmpty(chartComponentJson)) {
                    operateOption.setVariableValue(cacheKey, chartComponentJson);
                    continue;
                }
                // 已配置图表
                DynamicObject entryRow = chartEntry.get(row);
                DynamicObject chartComponentDy = entryRow.getDynamicObject("chart_component");
                // A row whose component is already saved needs nothing more.
                if (EmptyUtil.isNoEmpty(chartComponentDy) && EmptyUtil.isNoEmpty(chartComponentDy.getPkValue())) {
                    continue;
                }
                // 仅数据集状态为已完成时创建
                String chartSetSts = entryRow.getString("chart_setsts");
                // Rows still waiting for a data set get no default component. Only rows marked
                // completed, such as the total inflow and outflow rows, are filled in here.
                if (!Objects.equals(ChartDataSetStsEnum.COMPLETED.getValue(), chartSetSts)) {
                    continue;
                }
                // 创建默认图表
                String componentUseType = entryRow.getString("chart_usetype");
                String componentStyle = entryRow.getString("chart_compstyle");

                // Default components are built once per save, when the first row needs one, and
                // then reused for every later row. If the build returns an empty list, it runs
                // again for the next row that needs it.
                defaultComponents = EmptyUtil.isNoEmpty(defaultComponents) ? defaultComponents : CffChartComponentsUtil.createDefaultComponents(predictModelId, Long.valueOf(systemDy.getLong("id")));
                // A default matches a row when its componenttype equals the row's chart_compstyle
                // and its number equals the row's chart_usetype. If none matches, the row is saved
                // without a component.
                Optional<DynamicObject> defaultComponentOpt = defaultComponents.stream()
                        .filter(comp -> Objects.equals(componentStyle, comp.getString("componenttype")))
                        .filter(comp -> Objects.equals(componentUseType, comp.getString("number")))
                        .findAny();
                if (defaultComponentOpt.isPresent()) {
                    // 序列化传给保存事件
                    chartComponentJson = this.setChartComponentCache(defaultComponentOpt.get(), row);
                    operateOption.setVariableValue(cacheKey, chartComponentJson);
                }
            }
        }
        return this.getView().invokeOperation("save", operateOption);
    }

    /**
     * 保存完打开图表配置表单后，回写数据
     * @param chartComponentDy
     */
    private void setChartEntryRow(DynamicObject chartComponentDy, int row){
        // A null return, such as the chart form being closed without saving, leaves the row as it
        // was.
        if (Objects.isNull(chartComponentDy)){
            return;
        }
        // 记录名称，支持修改
        String componentName = chartComponentDy.getString("name");
        // The returned component's name overwrites the row name, so a rename in the chart form
        // shows in the grid.
        this.getModel().setValue("chart_compname", componentName, row);
        // 数据集状态
        this.getModel().setValue("chart_setsts", ChartDataSetStsEnum.COMPLETED.getValue(), row);
        // 设置保存需要的图表json数据（由于返回的是保存后动态对象，这里没有json，所以要手动赋值）
        this.setChartComponentCache(chartComponentDy, row);
    }

    /**
     * 设置图表json内容到缓存
     * @param componentDy
     * @param row
     */
    private String setChartComponentCache(DynamicObject componentDy, int row){
        String chartComponentJson = "";
        String fromCopyStr = this.getPageCache().get("cache:analysescheme:fromcopy:");
        if (EmptyUtil.isNoEmpty(fromCopyStr) && Boolean.parseBoolean(fromCopyStr)){
            // For a copied scheme, the component is copied into a new cff_chart_components object
            // and its id is cleared. Saving it then creates a new component rather than
            // overwriting the source scheme's one.
            DynamicObject copyObj = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
            DynamicObjectUtil.copy(componentDy, copyObj);
            copyObj.set("id",null);
            chartComponentJson = CffSerializeUtil.serializerToString(copyObj);
        } else {
            chartComponentJson = CffSerializeUtil.serializerToString(componentDy);
        }
        String cacheKey = "cache:analysescheme:newchart:" + row;
        // The JSON stays cached under the row index until chartUseTypeChanged clears it for that
        // row. openChartConfigView and save() both read it from there.
        this.getPageCache().put(cacheKey, chartComponentJson);
        return chartComponentJson;
    }

    /**
     * 维度成员变化时，联动默认过滤值
     * @param e
     */
    private void dimLayoutMemberChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set means there is nothing to link up.
        if (changeSet == null || changeSet.length == 0){
            return;
        }
        // 根据属性名称判断
        String defFilterProperty;
        String filterDimProp;
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Row and column member fields share this handler. Only the property name decides which
        // default-filter and filter-dimension columns it writes.
        if (Objects.equals("rowdimlyt_member", name)){
            defFilterProperty = "rowdimlyt_defaultfilter";
            filterDimProp = "rowdimlyt_filterdim";
        } else {
            defFilterProperty = "coldimlyt_defaultfilter";
            filterDimProp = "coldimlyt_filterdim";
        }
        // 联动赋值默认过滤值
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
        Boolean filterDim = (Boolean) this.getModel().getValue(filterDimProp, rowIndex);
        // Clearing the fixed members always clears the default filter as well, whether or not the
        // row acts as a filter.
        if (EmptyUtil.isEmpty(newValue)){
            this.getModel().setValue(defFilterProperty,null, rowIndex);
        } else if (EmptyUtil.isNoEmpty(newValue) && Objects.nonNull(filterDim) && filterDim){
            // Members are read through "fbasedataid.id", the multi-basedata link row's id. For
            // example, members with ids 11 and 12 on a filtering row make the default filter [11,
            // 12].
            this.getModel().setValue(defFilterProperty,newValue.stream().map(dy -> dy.getLong("fbasedataid.id")).toArray(Long[]::new), rowIndex);
        }
    }

    /**
     * 图表用途变更后，系统默认填充组件名称
     * @param e
     */
    private void chartUseTypeChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object oldValue = changeData.getOldValue();
        String newValue = (String) changeData.getNewValue();
        boolean hasChange = !Objects.equals(oldValue, newValue);
        // Stores whether the use type really changed, under a key bound to the row.
        // openChartConfigView passes it to the chart form as "useTypeChange".
        this.getPageCache().put("useTypeChange" + rowIndex, String.valueOf(hasChange));
        UseTypeEnum useTypeEnum = UseTypeEnum.getEnum(newValue);
        // Total inflow and outflow rows count as complete at once, like in initialChartEntry.
        // Every other use type waits for a data set.
        if (UseTypeEnum.TOTAL_INFLOW == useTypeEnum || UseTypeEnum.TOTAL_OUTFLOW == useTypeEnum){
            this.getModel().setValue("chart_setsts", ChartDataSetStsEnum.COMPLETED.getValue(), rowIndex);
        } else {
            this.getModel().setValue("chart_setsts", ChartDataSetStsEnum.WAIT.getValue(), rowIndex);
        }
        if (UseTypeEnum.CUSTOM == useTypeEnum) {
            // 系统默认赋值图表名称
            int defVal = 5;
            DynamicObjectCollection chartEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("chart_entry");
            Set<String> existNameSet = chartEntry.stream()
                    // 仅筛选业务类型为自定义的字段，内置的不影响自定义数量
                    .filter(entryRow -> Objects.equals(UseTypeEnum.CUSTOM.getValue(), entryRow.getString("chart_usetype")))
                    .map(entryRow -> entryRow.getString("chart_compname")).collect(Collectors.toSet());
            String newName = String.format(ResManager.loadKDString("业务指标%1$s", "AnalyseSchemePlugin_06", "tmc-cff-formplugin"), defVal);
            while (existNameSet.contains(newName)){
                defVal++;
                newName = String.format(ResManager.loadKDString("业务指标%1$s", "AnalyseSchemePlugin_06", "tmc-cff-formplugin"), defVal);
            }
            this.getModel().setValue("chart_compname", newName, rowIndex);
            // A real change of use type marks the row as waiting again and clears its cached JSON.
            // A component built for the old use type is then not reused.
            if (hasChange){
                this.getModel().setValue("chart_setsts", ChartDataSetStsEnum.WAIT.getValue(), rowIndex);
                // 移除缓存，确保重新查询
                String cacheKey = "cache:analysescheme:newchart:" + rowIndex;
                this.getPageCache().put(cacheKey, null);
            }
        }
        // The total rows take their fixed names from CHART_COMPONENT_NAME_MAP. For an inflow or
        // outflow row that really changed, the WAIT written below replaces the COMPLETED set
        // above.
        if (UseTypeEnum.TOTAL_FUNDS_GAPS == useTypeEnum || UseTypeEnum.TOTAL_INFLOW == useTypeEnum ||
                UseTypeEnum.TOTAL_OUTFLOW == useTypeEnum || UseTypeEnum.TOTAL_FUNDS == useTypeEnum) {
            // 系统默认赋值图表名称
            MultiLangEnumBridge enumBridge = (MultiLangEnumBridge) AnalyseSchemeProp.CHART_COMPONENT_NAME_MAP.get(useTypeEnum.getValue());
            String name = (String)enumBridge.loadKDString();
            this.getModel().setValue("chart_compname", name, rowIndex);
            if (hasChange){
                this.getModel().setValue("chart_setsts", ChartDataSetStsEnum.WAIT.getValue(), rowIndex);
                // 移除缓存，确保重新查询
                String cacheKey = "cache:analysescheme:newchart:" + rowIndex;
                this.getPageCache().put(cacheKey, null);
                // Unlike the custom branch, this branch refreshes the grid row after it changes
                // the status.
                this.getView().updateView("chart_entry", rowIndex);
            }
        }
    }

    /**
     * 当“应用菜单”包含现金预测分析时，将非预测金额指标的“跟进预测结果调整度量值”默认勾选并禁用，否则启用
     * @param e
     */
    private void appMenuChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        String newVal = (String) changeData.getNewValue();
        // appmenu is a multi-select value, so the check looks for the cash prediction analyse
        // value as a substring of the whole string.
        boolean containPredictAnalyse = EmptyUtil.isNoEmpty(newVal) && newVal.contains(AppMenuEnum.CASH_PREDICTION_ANALYSE.getValue());
        int rowCount = this.getModel().getEntryRowCount("analyseidx_entry");
        for (int row = 0; row < rowCount; row++){
            DynamicObject metricDy = (DynamicObject) this.getModel().getValue("analyseidx_metric", row);
            if (EmptyUtil.isNoEmpty(metricDy) && EmptyUtil.isNoEmpty(metricDy.getPkValue())) {
                String metricPresetType = metricDy.getString("metricpresettype");
                // The forecast-amount row is skipped and keeps the state set by
                // setFilterMetricEditable.
                if (Objects.equals(TemplateMetricType.FORECAST_AMT.getCode(), metricPresetType)) {
                    continue;
                }
            }
            // Without cash prediction analysis, the option is enabled but its value is left as it
            // is. With it, the option is forced on without a change event and then locked.
            if (!containPredictAnalyse) {
                this.getView().setEnable(Boolean.TRUE, row, "analyseidx_filteropt");
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "analyseidx_filteropt", Boolean.TRUE, row);
                this.getView().setEnable(Boolean.FALSE, row, "analyseidx_filteropt");
            }
        }
    }

    /**
     * 打开图表配置界面
     */
    private void openChartConfigView(){
        // The form to open is chosen from the current row's component type. An unknown type opens
        // nothing.
        int row = this.getModel().getEntryCurrentRowIndex("chart_entry");
        String useType = (String) this.getModel().getValue("chart_usetype", row);
        String componentType = (String) this.getModel().getValue("chart_comptype", row);
        String name = (String) this.getModel().getValue("chart_compname", row);
        DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("predictionmodel");
        String formId;
        ComponentTypeEnum componentTypeEnum = ComponentTypeEnum.getEnum(componentType);
        if (Objects.isNull(componentTypeEnum)){
            return;
        }
        switch (componentTypeEnum){
            case BIZ_CHART:
                formId = "cff_chart_bizitems";
                break;
            case LINE_CHART:
                formId = "cff_chart_line";
                break;
            case COMBINA_CHART:
                formId = "cff_chart_combina";
                break;
            case CIRCLE_CHART:
                formId = "cff_chart_cycle";
                break;
            default:
                formId = "cff_chart_components";
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        boolean release = this.getModel().getDataEntity().getBoolean("releasests");
        DynamicObject chartComponentDy = (DynamicObject)this.getModel().getValue("chart_component", row);
        // A row with a saved component opens that record for editing. Otherwise the chart form
        // opens as new and builds a component from the parameters passed below.
        if (EmptyUtil.isNoEmpty(chartComponentDy)) {
            showParameter.setPkId(chartComponentDy.getPkValue());
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getCustomParams().put("parentcomponentid", chartComponentDy.getPkValue());
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        // A released scheme always opens its charts read-only, whether or not a component exists.
        if (release) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        // The chart form gets the system, prediction model, use type, component type and name as
        // custom parameters. cellClick has already checked that a prediction model is set, so
        // modelDy is present here.
        showParameter.getCustomParams().put("parentsysid", systemDy.getPkValue());
        showParameter.getCustomParams().put("parentpredictmodelid", modelDy.getPkValue());
        showParameter.getCustomParams().put("parentusetype", useType);
        showParameter.getCustomParams().put("parentcomponenttype", componentType);
        showParameter.getCustomParams().put("parentcomponentname", name);
        // 传递是否变更过业务类型
        showParameter.getCustomParams().put("useTypeChange", this.getPageCache().get("useTypeChange" + row));
        String cacheKey = "cache:analysescheme:newchart:" + row;
        String chartComponentJson = this.getPageCache().get(cacheKey);
        // Unsaved JSON for this row, whether user-built or a default from save(), is sent along so
        // the chart form can start from it instead of the stored record.
        if (EmptyUtil.isNoEmpty(chartComponentJson)){
            showParameter.getCustomParams().put("parentcomponentjson", chartComponentJson);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_chart_config"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    /**
     * 展示表单大屏看板
     */
    private void showLargeBoardList() {
        // Boards are limited to the "tda_cff" business theme. The currently linked board, if any,
        // is preselected.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("gbs_largeboard",false,2);
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("biztheme","=","tda_cff"));
        Object largeBoardId = this.getModel().getValue("largeboardid");
        if (EmptyUtil.isNoEmpty(largeBoardId)) {
            showParameter.setSelectedRow(largeBoardId);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "largeboard"));
        this.getView().showForm(showParameter);
    }

    /**
     * 选择大屏看板
     * @param event
     */
    private void handleSelectLargeBoard(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        // A closed list returns no selection when it is cancelled. The board is then left as it
        // was.
        if (EmptyUtil.isNoEmpty(returnData)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            if (EmptyUtil.isNoEmpty(selectedRows)) {
                ListSelectedRow selectedRow = selectedRows.get(0);
                // Only the first selected row is used, and its primary key is cast to Long.
                this.setLargeBoard((Long) selectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 设置大屏看板信息
     * @param largeBoardId
     */
    private void setLargeBoard(Long largeBoardId){
        // Both the board number and its id are stored. preView checks the id and shows the number
        // in its error message.
        DynamicObject largeBoard = QueryServiceHelper.queryOne("gbs_largeboard", "id,billno", new QFilter[]{new QFilter("id","=",largeBoardId)});
        if (EmptyUtil.isNoEmpty(largeBoard)) {
            // Written without marking data changed, so the default board set on a new scheme does
            // not count as a user edit.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"largeboard", largeBoard.getString("billno"));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"largeboardid", Long.valueOf(largeBoard.getLong("id")));
        }
    }

    /**
     * “统计指标”字段改变
     * @param e
     */
    private void analyseIdxMetricChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // Once a metric is chosen, its row's metric is locked. Changing it needs deleting and
        // adding the row, which also keeps the not-in filter in beforeF7Select consistent.
        this.getView().setEnable(Boolean.FALSE, rowIndex, "analyseidx_metric");
        // The default value is applied before the lock. Both do something only when the app menu
        // includes cash prediction analysis.
        this.setFilterMetricDefVal(rowIndex);
        this.setFilterMetricEditable(rowIndex);
    }


    /**
     * “是否作为过滤条件”变化时，默认赋值
     * @param e
     */
    private void filterDimChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        String defFilterProperty;
        String fixMemberProp;
        // Row and column filter-dimension fields share this handler and differ only in the
        // default-filter and member columns they touch.
        if (Objects.equals("rowdimlyt_filterdim", name)){
            defFilterProperty = "rowdimlyt_defaultfilter";
            fixMemberProp = "rowdimlyt_member";
        } else {
            defFilterProperty = "coldimlyt_defaultfilter";
            fixMemberProp = "coldimlyt_member";
        }
        ChangeData changeData = e.getChangeSet()[0];
        Boolean newValue = (Boolean) changeData.getNewValue();
        int row = changeData.getRowIndex();
        DynamicObjectCollection fixMemberDyColl = (DynamicObjectCollection) this.getModel().getValue(fixMemberProp, row);
        // Turning filtering on enables the default filter and fills it with the row's fixed member
        // ids, if there are any. Turning it off clears and disables it.
        if (Objects.nonNull(newValue) && newValue){
            this.getView().setEnable(Boolean.TRUE, row, defFilterProperty);
            if (EmptyUtil.isNoEmpty(fixMemberDyColl)){
                this.getModel().setValue(defFilterProperty,fixMemberDyColl.stream().map(dy -> dy.getLong("fbasedataid.id")).toArray(Long[]::new), row);
            }
        } else {
            this.getModel().setValue(defFilterProperty, null, row);
            this.getView().setEnable(Boolean.FALSE, row, defFilterProperty);
        }
    }

    /**
     * 维度成员范围发生变化
     * @param e
     */
    private void dimMemberScopeChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        String newVal = (String) changeData.getNewValue();
        // The scope value is mapped to its enum. Both row and column scope fields share this
        // handler.
        DimensionMemberScopeEnum scopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(newVal);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        String dimMemberProperty;
        String filterDimProp;
        if (Objects.equals("rowdimlyt_memberscope", name)){
            dimMemberProperty = "rowdimlyt_member";
            filterDimProp = "rowdimlyt_filterdim";
        } else {
            dimMemberProperty = "coldimlyt_member";
            filterDimProp = "coldimlyt_filterdim";
        }
        int row = changeData.getRowIndex();
        // Choosing members at analysis time clears and locks the fixed members. Setting the filter
        // flag with setValue then runs filterDimChanged, which enables the default filter but
        // copies nothing because the members are now empty.
        if(scopeEnum == DimensionMemberScopeEnum.SELECT_WHEN_VIEWING){
            // 如果维度成员范围为参与分析时选择，后续不可启用，且维度成员自动置空
            this.getModel().setValue(dimMemberProperty, null, row);
            this.getView().setEnable(Boolean.FALSE, row, dimMemberProperty);
            // “是否作为筛选条件”默认选中
            this.getModel().setValue(filterDimProp, Boolean.TRUE, row);
        } else {
            // Any other scope unlocks the fixed members. Writing false to the filter flag runs
            // filterDimChanged, which clears and disables the default filter.
            this.getView().setEnable(Boolean.TRUE, row, dimMemberProperty);
            // 非维度成员范围为参与分析时选择，“是否作为筛选条件”默认不勾选
            this.getModel().setValue(filterDimProp, Boolean.FALSE, row);
        }
    }

    /**
     * 行分区维度发生变化后
     *  1.校验是否超过最大维度数
     *  2.校验行、列分区的维度是否重复
     *  3.联动新增行分区数据
     *  4.联动新增页面分区数据
     * @param e
     */
    private void rowDimListChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        String oldVal = (String) changeData.getOldValue();
        String newVal = (String) changeData.getNewValue();
        // The multi-select value is split on commas and empty pieces are dropped. For example
        // ",a,b" splits to "", "a" and "b" and leaves two codes.
        String[] rowDimCodeArr = newVal.split(",");
        List<String> rowDimCodeList = Arrays.stream(rowDimCodeArr).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        // 1.校验是否超出最大维度
        if (rowDimCodeList.size() > 2){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("行分区维度最多选择%1$s个，请确认。", "AnalyseSchemePlugin_01", "tmc-cff-formplugin"), 2));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlist", oldVal);
            return;
        }
        // 2. 校验行、列分区的维度是否重复
        String colDimListStr = (String) this.getModel().getValue("coldimlist");
        if(EmptyUtil.isNoEmpty(colDimListStr)){
            String[] colDimCodeArr = colDimListStr.split(",");
            Set<String> colDimCodeSet = Arrays.stream(colDimCodeArr).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            Set<String> repeatDimCodeSet = rowDimCodeList.stream().filter(colDimCodeSet::contains).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(repeatDimCodeSet)){
                DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
                // Duplicate codes are turned into dimension names only to build the tip. The old
                // row list is then restored, so a dimension never sits in both row and column
                // lists.
                Map<Object, DynamicObject> repeatDimMap = BusinessDataServiceHelper.loadFromCache("cff_dimension", "cffname", new QFilter[]{
                        new QFilter("bodysystem", "=", systemDy.getPkValue()),
                        new QFilter("number", "in", repeatDimCodeSet)
                });
                String repeatDimNameStr = repeatDimMap.values().stream().map(dy -> dy.getString("cffname")).collect(Collectors.joining("、"));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("列分区维度与行分区维度出现重复选项“%1$s”，请确认。", "AnalyseSchemePlugin_02", "tmc-cff-formplugin"), repeatDimNameStr));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlist", oldVal);
                return;
            }
        }
        // 3. 新增行分区
        this.initialRowDimLayout(rowDimCodeList);
        // 4. 新增页面分区
        this.initialPageDimLayout();

    }

    /**
     * 列分区维度变更后，校验并联动新增列分区、页面分区数据
     * @param e
     */
    private void colDimListChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        String oldVal = (String) changeData.getOldValue();
        String newVal = (String) changeData.getNewValue();
        String[] colDimCodeArr = newVal.split(",");
        List<String> colDimCodeList = Arrays.stream(colDimCodeArr).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        // 1.校验是否超出最大维度
        if (colDimCodeList.size() > 3){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("列分区维度最多选择%1$s个，请确认。", "AnalyseSchemePlugin_03", "tmc-cff-formplugin"), 3));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlist", oldVal);
            return;
        }
        // 2. 校验行、列分区的维度是否重复
        String rowDimListStr = (String) this.getModel().getValue("rowdimlist");
        if(EmptyUtil.isNoEmpty(rowDimListStr)){
            String[] rowDimCodeArr = rowDimListStr.split(",");
            Set<String> rowDimCodeSet = Arrays.stream(rowDimCodeArr).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            Set<String> repeatDimCodeSet = colDimCodeList.stream().filter(rowDimCodeSet::contains).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(repeatDimCodeSet)){
                DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
                Map<Object, DynamicObject> repeatDimMap = BusinessDataServiceHelper.loadFromCache("cff_dimension", "cffname", new QFilter[]{
                        new QFilter("bodysystem", "=", systemDy.getPkValue()),
                        new QFilter("number", "in", repeatDimCodeSet)
                });
                String repeatDimNameStr = repeatDimMap.values().stream().map(dy -> dy.getString("cffname")).collect(Collectors.joining("、"));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("列分区维度与行分区维度出现重复选项“%1$s”，请确认。", "AnalyseSchemePlugin_02", "tmc-cff-formplugin"), repeatDimNameStr));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlist", oldVal);
                return;
            }
        }
        // 3.初始化列分区
        this.initialColDimLayout(colDimCodeList);
        // 4 新增页面分区
        this.initialPageDimLayout();
    }

    /**
     * 列分区、行分区可选择的维度范围
     */
    private void initialRowColDimOption(){
        // Combo options depend on the system's dimensions, so nothing can be offered until a
        // system is chosen.
        DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
        if (EmptyUtil.isEmpty(systemDy)){
            return;
        }
        MulComboEdit rowDimListEdit = this.getView().getControl("rowdimlist");
        MulComboEdit colDimListEdit = this.getView().getControl("coldimlist");
        // Metric dimensions are excluded at load time from both lists.
        Map<Object, DynamicObject> allDimMap = BusinessDataServiceHelper.loadFromCache("cff_dimension", String.join(",", "number", "basedata", "cffname"), new QFilter[]{
                new QFilter("bodysystem", "=", systemDy.getPkValue()),
                new QFilter("basedata", "<>", DimsionEnums.METRIC.getNumber())
        });
        // Row options leave out period, organization and currency. Subject is listed but its item
        // is marked disabled.
        List<ComboItem> rowDimOptionList =  allDimMap.values().stream().filter(dy -> {
            // 1.过滤器币种、期间、组织维度
            String dimType = dy.getString("basedata");
            return !Objects.equals(DimsionEnums.PERIOD.getNumber(), dimType) &&
                    !Objects.equals(DimsionEnums.ORG.getNumber(), dimType) &&
                    !Objects.equals(DimsionEnums.CURRENCY.getNumber(), dimType);
        }).map(dy -> {
            String caption = dy.getString("cffname");
            String val = dy.getString("number");
            ComboItem item = new ComboItem(new LocaleString(caption), val);
            // 2.科目维度选项禁用
            boolean disable = Objects.equals(DimsionEnums.SUBJECT.getNumber(), dy.getString("basedata"));
            item.setDisable(disable);
            return item;
        }).collect(Collectors.toList());
        rowDimListEdit.setComboItems(rowDimOptionList);
        // Column options leave out subject, organization and currency. Period is listed but its
        // item is marked disabled.
        List<ComboItem> colDimOptionList =  allDimMap.values().stream().filter(dy -> {
            // 1.过滤器科目、组织、币种维度
            String dimType = dy.getString("basedata");
            return !Objects.equals(DimsionEnums.SUBJECT.getNumber(), dimType) &&
                    !Objects.equals(DimsionEnums.ORG.getNumber(), dimType) &&
                    !Objects.equals(DimsionEnums.CURRENCY.getNumber(), dimType);
        }).map(dy -> {
            String caption = dy.getString("cffname");
            String val = dy.getString("number");
            ComboItem item = new ComboItem(new LocaleString(caption), val);
            // 期间维度选项禁用
            boolean disable = Objects.equals(DimsionEnums.PERIOD.getNumber(), dy.getString("basedata"));
            item.setDisable(disable);
            return item;
        }).collect(Collectors.toList());
        colDimListEdit.setComboItems(colDimOptionList);
    }

    /**
     * 初始化维度成员F7过滤
     */
    private void initialDimMemberF7Filter(String property){
        String entryName;
        String dimProperty;
        String dimCodeProperty;
        String dimBdTypeProperty;
        // Each member or default-filter field maps to the entry, dimension, code and data-type
        // columns of its own layout entry.
        if(Objects.equals("rowdimlyt_member", property) || Objects.equals("rowdimlyt_defaultfilter", property)){
            entryName = "rowdimlyt_entry";
            dimProperty = "rowdimlyt_dim";
            dimCodeProperty = "rowdimlyt_number";
            dimBdTypeProperty = "rowdimlyt_dimbdtype";
        } else if(Objects.equals("coldimlyt_member", property) || Objects.equals("coldimlyt_defaultfilter", property)){
            entryName = "coldimlyt_entry";
            dimProperty = "coldimlyt_dim";
            dimCodeProperty = "coldimlyt_number";
            dimBdTypeProperty = "coldimlyt_dimbdtype";
        } else {
            entryName = "pagedimlyt_entry";
            dimProperty = "pagedimlyt_dim";
            dimCodeProperty = "pagedimlyt_number";
            dimBdTypeProperty = "pagedimlyt_dimbdtype";
        }
        BasedataEdit basedataEdit = this.getView().getControl(property);
        // The lambda reads the entry's current row when the F7 opens, not when it is registered,
        // so it always filters by the dimension of the row being edited.
        basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 根据维度过滤维度成员
            DynamicObject systemDy = (DynamicObject)this.getModel().getValue("bodysys");
            int row = this.getModel().getEntryCurrentRowIndex(entryName);
            DynamicObject dimDy = (DynamicObject) this.getModel().getValue(dimProperty, row);
            QFilter filter = new QFilter("bodysystem", "=", systemDy.getPkValue())
                    .and("dimension", "=", dimDy.getPkValue())
                    .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
            String number = (String) this.getModel().getValue(dimCodeProperty, row);
            String dimBdType = (String) this.getModel().getValue(dimBdTypeProperty, row);
            // A currency dimension allows a single member only. Other dimensions keep whatever
            // selection mode the field has.
            boolean isCurrencyDim = Objects.equals("cff_dimension", dimBdType) && Objects.equals(DimsionEnums.CURRENCY.getNumber(), number);
            if (isCurrencyDim){
                showParameter.setMultiSelect(false);
            }
        });
    }

    /**
     * 初始化行分区：删除已移除维度的行，并为新增维度创建行
     */
    private void initialRowDimLayout(List<String> dimCodeList) {
        // 删除不存在的行
        Set<String> existDimCodeSet = deleteDimLayoutRowIfNeed("rowdimlyt_entry", dimCodeList);
        // 比较新增行
        List<String> addDimCodeList = dimCodeList.stream().filter(code -> !existDimCodeSet.contains(code)).collect(Collectors.toList());
        // Every selected code already has a row, so nothing is created.
        if (CollectionUtils.isEmpty(addDimCodeList)){
            return;
        }
        Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
        QFilter dimFilter = new QFilter("bodysystem", "=", systemId).and("number", "in", addDimCodeList);
        // Dimensions are loaded by code within the current system. Rows are added in the order of
        // the returned map's values, which need not match the order of the selected codes.
        Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "id", "number", "basedata"), dimFilter.toArray());

        List<DynamicObject> dimDyList = new ArrayList<>(dimDyMap.values());
        int[] appendRowArray = this.getModel().batchCreateNewEntryRow("rowdimlyt_entry", dimDyList.size());
        for (int i = 0; i < dimDyList.size() && i < appendRowArray.length; i++) {
            DynamicObject dimDy = dimDyList.get(i);
            int row = appendRowArray[i];
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_number", dimDy.getString("number"), row);
            // The data-type column stores the loaded object's entity name.
            // deleteDimLayoutRowIfNeed and initDimLayoutByView only treat rows where this equals
            // "cff_dimension" as dimension rows.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_dimbdtype", dimDy.getDataEntityType().getName(), row);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_dim", dimDy.getPkValue(), row);
            // 是否合计行默认为0，科目为不可用
            String dimType = dimDy.getString("basedata");
            DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
            if (dimsionEnums == DimsionEnums.SUBJECT){
                 TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_subtotal", Boolean.FALSE, row);
            }
            // Unlike the column layout, row subtotals also depend on the row's level, which
            // setDimSubTotalEditable reads from rowdimlyt_level.
            this.setDimSubTotalEditable(dimDy, DimLocationEnum.ROW, row);
            // 维度成员范围，默认参与分析时选择
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_memberscope", DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue(), row);
            // 期间维度，不可启用
            if (dimsionEnums == DimsionEnums.PERIOD){
                // Period rows keep this scope for good, because the scope field is locked.
                this.getView().setEnable(Boolean.FALSE, row, "rowdimlyt_memberscope");
            }
            // 维度成员默认禁用
            this.getView().setEnable(Boolean.FALSE, row, "rowdimlyt_member");
            // “是否作为筛选维度”默认勾选状态
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlyt_filterdim", Boolean.TRUE, row);
            // 期间维度，不可设置默认过滤
            this.setFilterDimEditable(dimDy,DimLocationEnum.ROW, row);
        }

    }

    /**
     * 初始化列分区：删除已移除维度的行，并为新增维度创建行
     */
    private void initialColDimLayout(List<String> dimCodeList) {
        // 删除不存在的行
        Set<String> existDimCodeSet = deleteDimLayoutRowIfNeed("coldimlyt_entry", dimCodeList);
        // 比较新增行
        List<String> addDimCodeList = dimCodeList.stream().filter(code -> !existDimCodeSet.contains(code)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(addDimCodeList)){
            return;
        }
        Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
        QFilter dimFilter = new QFilter("bodysystem", "=", systemId).and("number", "in", addDimCodeList);
        Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "id", "number", "basedata"), dimFilter.toArray());
        List<DynamicObject> dimDyList = new ArrayList<>(dimDyMap.values());
        int[] appendRowArray = this.getModel().batchCreateNewEntryRow("coldimlyt_entry", dimDyList.size());
        for (int i = 0; i < appendRowArray.length && i < dimDyList.size(); i++){
            DynamicObject dimDy = dimDyList.get(i);
            int row = appendRowArray[i];
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlyt_number", dimDy.getString("number"), row);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlyt_dimbdtype", dimDy.getDataEntityType().getName(), row);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlyt_dim", dimDy.getPkValue(), row);
            // 是否合计行默认为0，科目为不可用
            String dimType = dimDy.getString("basedata");
            DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
            if (dimsionEnums == DimsionEnums.SUBJECT){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlyt_subtotal", Boolean.FALSE, row);
                // Column subtotals are only locked for subject dimensions. The column layout has
                // no level check.
                this.getView().setEnable(Boolean.FALSE, row, "coldimlyt_subtotal");
            }
            // 维度成员范围，默认参与分析时选择
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlyt_memberscope", DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue(), row);
            // 期间维度，不可启用
            if (dimsionEnums == DimsionEnums.PERIOD){
                this.getView().setEnable(Boolean.FALSE, row, "coldimlyt_memberscope");
            }
            // 维度成员默认禁用
            this.getView().setEnable(Boolean.FALSE, row, "coldimlyt_member");
            // “是否作为筛选维度”默认勾选状态
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlyt_filterdim", Boolean.TRUE, row);
            // 期间维度，不可设置默认过滤
            this.setFilterDimEditable(dimDy, DimLocationEnum.COL, row);
        }
    }

    /**
     * 联动新增页面分区数据
     */
    private void initialPageDimLayout() {
        // The page layout holds every non-metric dimension of the system that is in neither the
        // row list nor the column list.
        Set<String> rowColDimCodeSet = new HashSet<>(8);
        // 添加行分区编码到集合
        String rowDimListStr = (String) this.getModel().getValue("rowdimlist");
        if(EmptyUtil.isNoEmpty(rowDimListStr)){
            String[] rowDimCodeArr = rowDimListStr.split(",");
            Arrays.stream(rowDimCodeArr).filter(StringUtils::isNotEmpty).forEach(rowColDimCodeSet::add);
        }
        // 添加列分区编码到集合
        String colDimListStr = (String) this.getModel().getValue("coldimlist");
        if(EmptyUtil.isNoEmpty(colDimListStr)){
            String[] colDimCodeArr = colDimListStr.split(",");
            Arrays.stream(colDimCodeArr).filter(StringUtils::isNotEmpty).forEach(rowColDimCodeSet::add);
        }

        Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
        QFilter dimFilter = new QFilter("bodysystem", "=", systemId)
                .and("basedata", "<>", DimsionEnums.METRIC.getNumber())
                .and("number", "not in", rowColDimCodeSet);
        Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "id", "number", "basedata"), dimFilter.toArray());
        List<DynamicObject> pageDimDyList = new ArrayList<>(dimDyMap.values());
        List<String> pageDimCodeList = pageDimDyList.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        Set<String> existDimCodeSet = deleteDimLayoutRowIfNeed("pagedimlyt_entry", pageDimCodeList);
        List<String> addDimCodeList = pageDimCodeList.stream().filter(code -> !existDimCodeSet.contains(code)).collect(Collectors.toList());
        // 新增
        if (CollectionUtils.isEmpty(addDimCodeList)){
            return;
        }
        // 仅新增尚不存在的维度行
        List<DynamicObject> addDimDyList = pageDimDyList.stream().filter(dy -> addDimCodeList.contains(dy.getString("number"))).collect(Collectors.toList());
        int[] appendRowArray = this.getModel().batchCreateNewEntryRow("pagedimlyt_entry", addDimDyList.size());
        for (int i = 0; i < appendRowArray.length && i < addDimDyList.size(); i++) {
            DynamicObject dimDy = addDimDyList.get(i);
            int row = appendRowArray[i];
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pagedimlyt_number", dimDy.getString("number"), row);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pagedimlyt_dimbdtype", dimDy.getDataEntityType().getName(), row);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pagedimlyt_dim", dimDy.getPkValue(), row);
            // 页面分区的组织维度不允许设置默认过滤值。
            if (EmptyUtil.equals(CffDimensionEnum.ORG.getNumber(), dimDy.getString("number"))){
                // A new organization page row has its default filter locked.
                this.getView().setEnable(Boolean.FALSE, row, "pagedimlyt_defaultfilter");
            }
        }

    }

    /**
     * 根据最新选中维度编码列表，删除分区中已移除维度的行。
     * @param entryName            分录key
     * @param dimCodeList          最新维度列表
     * @return 仍存在的维度编码
     */
    private Set<String> deleteDimLayoutRowIfNeed(String entryName, List<String> dimCodeList) {
        // An empty selection clears the whole entry, including rows that are not dimension rows,
        // and reports that no codes remain.
        if (CollectionUtils.isEmpty(dimCodeList)){
            this.getModel().deleteEntryData(entryName);
            return new HashSet<>(0);
        }
        String dimProp;
        String dimBdTypeProp;
        if(Objects.equals("rowdimlyt_entry", entryName)){
            dimProp = "rowdimlyt_dim";
            dimBdTypeProp = "rowdimlyt_dimbdtype";
        } else if(Objects.equals("coldimlyt_entry", entryName)){
            dimProp = "coldimlyt_dim";
            dimBdTypeProp = "coldimlyt_dimbdtype";
        } else {
            dimProp = "pagedimlyt_dim";
            dimBdTypeProp = "pagedimlyt_dimbdtype";
        }
        // 1. 校验是否需要删除行
        DynamicObjectCollection dimLayoutEntry = this.getModel().getEntryEntity(entryName);
        List<Integer> deleteRowList = new LinkedList<>();
        // 已经存在的维度编码
        Set<String> existDimCodeSet = new HashSet<>(4, 1f);
        for (int i = 0; i < dimLayoutEntry.size(); i++) {
            DynamicObject entryRow = dimLayoutEntry.get(i);
            String dimBdType = entryRow.getString(dimBdTypeProp);
            // Only rows typed as cff_dimension are checked. Other rows are neither deleted nor
            // counted as existing.
            if (Objects.equals("cff_dimension", dimBdType)){
                String dimCode = entryRow.getDynamicObject(dimProp).getString("number");
                if(!dimCodeList.contains(dimCode)){
                    deleteRowList.add(i);
                } else {
                    existDimCodeSet.add(dimCode);
                }
            }
        }
        // 2.批量删除需要删除的行
        if(CollectionUtils.isNotEmpty(deleteRowList)){
            // Indexes are collected in ascending order and removed in one batch, so deleting an
            // early row does not shift the later indexes before they are used.
            this.getModel().deleteEntryRows(entryName, deleteRowList.stream().mapToInt(Integer::intValue).toArray());
        }
        return existDimCodeSet;
    }

    /**
     * “分析指标”分录初始化
     */
    private void initialAnalyseIndexEntry(){
        DynamicObjectCollection analyseIdxEntry = this.getModel().getEntryEntity("analyseidx_entry");
        // Runs only when the metric entry is empty, so a copied scheme keeps its metrics.
        if (EmptyUtil.isNoEmpty(analyseIdxEntry)) {
            return;
        }
        Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
        Map<Object, DynamicObject> metricMap = BusinessDataServiceHelper.loadFromCache("cff_member", "id",
                new QFilter[]{
                        new QFilter("bodysystem", "=", systemId),
                        new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()),
                        new QFilter("metricpresettype", "=", TemplateMetricType.FORECAST_AMT.getCode())
                });
        if (metricMap.isEmpty()){
            return;
        }
        // 默认赋值预测金额
        DynamicObject forecastAmtMetricDy = new ArrayList<>(metricMap.values()).get(0);
        int row = this.getModel().createNewEntryRow("analyseidx_entry");
        // Written without marking data changed, so the default does not count as a user edit or
        // start analyseIdxMetricChanged.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"analyseidx_metric", forecastAmtMetricDy.getPkValue(), row);
        // 预测金额不可选择
        this.getView().setEnable(Boolean.FALSE, row, "analyseidx_metric");
        // “跟进预测方案调整度量值”默认状态、是否可点击
        this.setFilterMetricDefVal(row);
        this.setFilterMetricEditable(row);
    }

    /**
     * 图表明细初始化
     *  按预置组件用途新增行，并初始化组件用途、类型、样式、名称、数据集及数据集状态，并设置组件用途是否可修改。
     */
    private void initialChartEntry(){
        DynamicObjectCollection chartEntry = this.getModel().getEntryEntity("chart_entry");
        // Runs only when the chart entry is empty, so copied or existing charts are kept.
        if (EmptyUtil.isNoEmpty(chartEntry)) {
            return;
        }
        List<UseTypeEnum> presetUseTypeList = Arrays.asList(UseTypeEnum.REVENUE_ANALYSE, UseTypeEnum.POSITION_ANALYSE,
                UseTypeEnum.TOTAL_INFLOW, UseTypeEnum.TOTAL_OUTFLOW,UseTypeEnum.TOTAL_FUNDS,
                UseTypeEnum.TOTAL_FUNDS_GAPS, UseTypeEnum.LIQUIDITY_GAP_ANALYSE, UseTypeEnum.EXIST_FUNDS_DIS);
        // Eight preset rows are created in the fixed order of presetUseTypeList.
        int[] rows = this.getModel().batchCreateNewEntryRow("chart_entry", presetUseTypeList.size());
        for (int i = 0; i < rows.length && i < presetUseTypeList.size(); i++) {
            int row = rows[i];
            UseTypeEnum useTypeEnum = presetUseTypeList.get(i);
            String componentType = (String) AnalyseSchemeProp.CHART_COMPONENT_TYPE_MAP.get(useTypeEnum.getValue());
            MultiLangEnumBridge enumBridge = (MultiLangEnumBridge) AnalyseSchemeProp.CHART_COMPONENT_NAME_MAP.get(useTypeEnum.getValue());
            String name = (String)enumBridge.loadKDString();
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_usetype", useTypeEnum.getValue(), row);
            this.setChartUseTypeEditable(useTypeEnum, row);
            // Type and style both get the component type from the map. save() later matches a
            // default component on chart_compstyle.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_comptype", componentType, row);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_compstyle", componentType, row);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_compname", name, row);
            // “编辑”文字
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_dataset", "edit", row);
            if (useTypeEnum == UseTypeEnum.TOTAL_INFLOW || useTypeEnum == UseTypeEnum.TOTAL_OUTFLOW) {
                // 总融入、总融出类型，默认数据集已完成
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_setsts", ChartDataSetStsEnum.COMPLETED.getValue(), row);
            } else {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_setsts", ChartDataSetStsEnum.WAIT.getValue(), row);

            }

        }
        // The grid is refreshed once after all the writes, which bypassed the normal change
        // handling.
        this.getView().updateView("chart_entry");
    }


    /**
     * 新增时初始化页面
     */
    private void initialPageIfNeed(){
        String appMenu = (String) this.getModel().getValue("appmenu");
        // “应用菜单”选中现金预测时，准备控制默认值。
        if (EmptyUtil.isNoEmpty(appMenu) && appMenu.contains(AppMenuEnum.CASH_PREDICTION_ANALYSE.getValue())){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "templatetype", TemplateTypeEnum.FIXED.getValue());
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "templatename", ResManager.getLocaleString("预测分析报表", "AnalyseSchemePlugin_04", "tmc-cff-formplugin"));
        }
        String number = (String) this.getModel().getValue("number");
        if(EmptyUtil.isNoEmpty(number)) {
            // The template code adds "_01" to the scheme number, so "AS001" becomes "AS001_01".
            String templateCode = number + "_01";
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "templatenumber", templateCode);
        }
        // 行分区无值时，默认科目；列分区无值时，默认期间维度。
        this.initialRowColDimOption();
        String rowDimListStr = (String) this.getModel().getValue("rowdimlist");
        List<String> rowDimList = Arrays.stream(rowDimListStr.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(rowDimList)){
            // setValue is used here, not a silent write, so propertyChanged runs rowDimListChanged
            // and builds the subject row layout and the page layout.
            this.getModel().setValue("rowdimlist", DimsionEnums.SUBJECT.getNumber());
        }
        String colDimListStr = (String) this.getModel().getValue("coldimlist");
        List<String> colDimList = Arrays.stream(colDimListStr.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(colDimList)){
            // Setting the column default afterwards runs colDimListChanged. That adds the period
            // column row and takes period back out of the page layout built in the step before.
            this.getModel().setValue("coldimlist", DimsionEnums.PERIOD.getNumber());
        }
        // 新增的时候，统计分析指标默认添加预测金额。
        this.initialAnalyseIndexEntry();
        // 图表明细初始化
        this.initialChartEntry();
    }

    /**
     * 根据已有数据初始化页面：维度下拉选项、图表明细、分区维度、分析指标
     */
    private void initPageByView(){
        // 行、列分区维度
        this.initialRowColDimOption();

        // 图表用途
        this.initChartEntryByView();

        // Dimension rows are initialised after the combo options, because the rebuilt row and
        // column lists must match the options loaded first.
        this.initDimLayoutByView();

        this.initialAnalyseIndexEntryByView();
    }

    /**
     * 分析指标
     */
    private void initialAnalyseIndexEntryByView(){
        DynamicObjectCollection analyseIdxEntry = this.getModel().getEntryEntity("analyseidx_entry");
        if (EmptyUtil.isEmpty(analyseIdxEntry)){
            return;
        }
        // Every saved metric row is locked, the same as when a metric is picked on a new row. The
        // option lock depends on the current app menu.
        for (int row = 0; row < analyseIdxEntry.size(); row++) {
            // 统计指标不可修改
            this.getView().setEnable(Boolean.FALSE, row, "analyseidx_metric");
            this.setFilterMetricEditable(row);
        }
    }

    /**
     * 分区维度
     */
    private void initDimLayoutByView(){
        // 行、列、分区信息
        Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
        // The map is keyed by dimension id, so each layout row finds its dimension through its own
        // dim id.
        Map<Object, DynamicObject> allDimMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
                String.join(",", "number", "basedata"),
                new QFilter[]{
                        new QFilter("bodysystem", "=", systemId),
                        new QFilter("basedata", "<>", DimsionEnums.METRIC.getNumber())
                });

        // 行分区维度已选维度
        List<String> rowDimNumberList = new ArrayList<>(2);
        // 行分区维度信息
        DynamicObjectCollection rowDimLayoutEntry = this.getModel().getEntryEntity("rowdimlyt_entry");
        for (int row = 0; row < rowDimLayoutEntry.size(); row++) {
            DynamicObject entryRow = rowDimLayoutEntry.get(row);
            String dimBdType = entryRow.getString("rowdimlyt_dimbdtype");
            // Rows not typed cff_dimension are skipped and do not appear in the rebuilt dimension
            // list.
            if (Objects.equals(dimBdType, "cff_dimension")){
                Long dimId = entryRow.getLong("rowdimlyt_dim.id");
                DynamicObject dimensionDy = allDimMap.get(dimId);
                String dimNumber = dimensionDy.getString("number");
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "rowdimlyt_number", dimNumber, row);
                rowDimNumberList.add(dimNumber);
                // 维度成员范围
                this.initDimMemberScopeByView(entryRow, dimensionDy, DimLocationEnum.ROW, row);
                //已选维度，设置“是否作为筛选维度”是否可编辑，科目不可编辑
                this.setFilterDimEditable(dimensionDy, DimLocationEnum.ROW,row);
                // “是否合计行”可编辑设置
                this.setDimSubTotalEditable(dimensionDy, DimLocationEnum.ROW, row);
            }
        }
        // 行分区已选维度
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rowdimlist", String.join(",", rowDimNumberList));

        // 列分区已选维度
        List<String> colDimNumberList = new ArrayList<>(3);
        // 列分区维度信息
        DynamicObjectCollection colDimLayoutEntry = this.getModel().getEntryEntity("coldimlyt_entry");
        for (int row = 0; row < colDimLayoutEntry.size(); row++) {
            DynamicObject entryRow = colDimLayoutEntry.get(row);
            String dimBdType = entryRow.getString("coldimlyt_dimbdtype");
            if (Objects.equals(dimBdType, "cff_dimension")){
                Long dimId = entryRow.getLong("coldimlyt_dim.id");
                DynamicObject dimensionDy = allDimMap.get(dimId);
                String dimNumber = dimensionDy.getString("number");
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "coldimlyt_number", dimNumber, row);
                colDimNumberList.add(dimNumber);
                // 维度成员范围可编辑设置
                this.initDimMemberScopeByView(entryRow, dimensionDy,DimLocationEnum.COL, row);
                //已选维度，设置“是否作为筛选维度”是否可编辑，科目不可编辑
                this.setFilterDimEditable(dimensionDy, DimLocationEnum.COL,row);
            }
        }
        // 列分区已选维度
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "coldimlist", String.join(",", colDimNumberList));

        // 页面分区维度信息
        DynamicObjectCollection pageDimLayoutEntry = this.getModel().getEntryEntity("pagedimlyt_entry");
        for (int row = 0; row < pageDimLayoutEntry.size(); row++) {
            DynamicObject entryRow = pageDimLayoutEntry.get(row);
            String dimBdType = entryRow.getString("pagedimlyt_dimbdtype");
            if (Objects.equals(dimBdType, "cff_dimension")){
                Long dimId = entryRow.getLong("pagedimlyt_dim.id");
                String dimNumber = allDimMap.get(dimId).getString("number");
                // 页面分区的组织维度不允许设置默认过滤值。
                if (EmptyUtil.equals(CffDimensionEnum.ORG.getNumber(), dimNumber)){
                    this.getView().setEnable(Boolean.FALSE, row, "pagedimlyt_defaultfilter");
                }
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "pagedimlyt_number", dimNumber, row);
            }
        }
    }

    /**
     * 根据维度成员范围初始化是否可以编辑成员范围
     */
    private void initDimMemberScopeByView(DynamicObject entryRow, DynamicObject dimensionDy, DimLocationEnum dimLocationEnum, int row) {
        // Page-layout calls do nothing here, since the page layout has no member-scope column.
        if (dimLocationEnum != DimLocationEnum.COL && dimLocationEnum != DimLocationEnum.ROW){
            return;
        }
        String memberScopeProp;
        String memberProp;
        if (dimLocationEnum == DimLocationEnum.ROW){
            memberScopeProp = "rowdimlyt_memberscope";
            memberProp = "rowdimlyt_member";
        } else {
            memberScopeProp = "coldimlyt_memberscope";
            memberProp = "coldimlyt_member";
        }
        String memberScope = entryRow.getString(memberScopeProp);
        // Only the analysis-time scope changes anything. With any other scope, the member and
        // scope fields are left as they are.
        if (DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue().equals(memberScope)) {
            // 参与分析时才可以选择维度成员
            this.getView().setEnable(Boolean.FALSE, row, memberProp);
            String dimType = dimensionDy.getString("basedata");
            DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
            // 期间维度，不可启用维度成员范围
            if (dimsionEnums == DimsionEnums.PERIOD){
                this.getView().setEnable(Boolean.FALSE, row, memberScopeProp);
            }
        }

    }

    /**
     * 图表用途分录，根据图表设置信息做初始化。
     */
    private void initChartEntryByView(){
        DynamicObjectCollection chartEntry = this.getModel().getEntryEntity("chart_entry");
        // Rows without a saved component are skipped. They keep their stored values and editable
        // state.
        for (int row = 0; row < chartEntry.size(); row++) {
            DynamicObject entryRow = chartEntry.get(row);
            DynamicObject componentDy = entryRow.getDynamicObject("chart_component");
            if (Objects.isNull(componentDy)) {
                continue;
            }
            // 组件用途
            String useType = componentDy.getString("usetype");
            // The use type comes from the saved component, not from the row. It is written without
            // a change event, so chartUseTypeChanged does not reset the row's status or name.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "chart_usetype", useType, row);
            // 设置组件用途是否可编辑
            UseTypeEnum useTypeEnum = UseTypeEnum.getEnum(useType);
            this.setChartUseTypeEditable(useTypeEnum, row);
            // 组件类型
            String componentType = componentDy.getString("componenttype");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_comptype", componentType, row);
            // 组件样式
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_compstyle", componentType, row);
            // “编辑”文字
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_dataset", "edit", row);
            String componentName = componentDy.getString("name");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "chart_compname", componentName, row);
        }

    }

    /**
     * 根据维度类型及行分区层级设置“是否合计行”启用状态
     * @param dimensionDy
     * @param row
     */
    private void setDimSubTotalEditable(DynamicObject dimensionDy, DimLocationEnum dimLocationEnum, int row){
        if (dimLocationEnum != DimLocationEnum.COL && dimLocationEnum != DimLocationEnum.ROW){
            return;
        }
        String subTotalProp = (dimLocationEnum == DimLocationEnum.ROW) ?  "rowdimlyt_subtotal" : "coldimlyt_subtotal" ;

        // 行分区第一个维度，默认不可设置合计行
        String rowEntryLevel = (String)this.getModel().getValue("rowdimlyt_level", row);
        // 行分区专属：是否为第一维度
        if (dimLocationEnum.inRow() && Integer.parseInt(rowEntryLevel) == 1){
            this.getView().setEnable(Boolean.FALSE, row, subTotalProp);
            return;
        }
        // 通过维度类型设置
        String dimType = dimensionDy.getString("basedata");
        DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
        // 科目维度，不可设置合计行，固定为0
        boolean subTotalEditable =  dimsionEnums != DimsionEnums.SUBJECT;
        this.getView().setEnable(subTotalEditable, row, subTotalProp);
    }

    /**
     * 根据维度类型设置“是否作为过滤维度”、“默认过滤条件”启用状态
     * @param dimensionDy
     * @param row
     */
    private void setFilterDimEditable(DynamicObject dimensionDy, DimLocationEnum dimLocationEnum, int row){
        if (dimLocationEnum != DimLocationEnum.COL && dimLocationEnum != DimLocationEnum.ROW){
            return;
        }
        String filterDimProp;
        String defaultFilterProp;
        if (dimLocationEnum == DimLocationEnum.ROW){
            filterDimProp = "rowdimlyt_filterdim";
            defaultFilterProp = "rowdimlyt_defaultfilter";
        } else {
            filterDimProp = "coldimlyt_filterdim";
            defaultFilterProp = "coldimlyt_defaultfilter";
        }

        String dimType = dimensionDy.getString("basedata");
        DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
        // 组织、科目、币种、期间维度不可修改“是否作为筛选维度”
        boolean filterDimEditable = dimsionEnums != DimsionEnums.ORG && dimsionEnums != DimsionEnums.SUBJECT
                && dimsionEnums != DimsionEnums.CURRENCY && dimsionEnums != DimsionEnums.PERIOD;
        this.getView().setEnable(filterDimEditable, row, filterDimProp);
        // 默认过滤值，仅期间不可编辑
        boolean defaultFilterEditable = dimsionEnums != DimsionEnums.PERIOD;
        this.getView().setEnable(defaultFilterEditable, row, defaultFilterProp);
    }

    /**
     * 预测分析方案特殊处理
     * @param row
     */
    private void setFilterMetricDefVal(int row){
        // “跟进预测方案调整度量值”默认勾选
        String appMenu = (String) this.getModel().getValue("appmenu");
        // Only ever turns the option on. When the app menu has no cash prediction analysis, the
        // current value is left as it is.
        if (EmptyUtil.isNoEmpty(appMenu) && appMenu.contains(AppMenuEnum.CASH_PREDICTION_ANALYSE.getValue())){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "analyseidx_filteropt", Boolean.TRUE, row);
        }
    }

    /**
     * 预测分析方案特殊处理
     * @param row
     */
    private void setFilterMetricEditable(int row){
        // “跟进预测方案调整度量值”是否可点击
        String appMenu = (String) this.getModel().getValue("appmenu");
        // Only ever locks the option. Unlocking when the app menu changes is handled in
        // appMenuChanged.
        if (EmptyUtil.isNoEmpty(appMenu) && appMenu.contains(AppMenuEnum.CASH_PREDICTION_ANALYSE.getValue())) {
            this.getView().setEnable(Boolean.FALSE, row, "analyseidx_filteropt");
        }
    }

    /**
     * 根据组件用途设置组件用途是否可编辑
     * @param useTypeEnum
     * @param row
     */
    private void setChartUseTypeEditable(UseTypeEnum useTypeEnum, int row){
        // 内置分析类用途不可编辑
        if (useTypeEnum == UseTypeEnum.REVENUE_ANALYSE || useTypeEnum == UseTypeEnum.POSITION_ANALYSE
                || useTypeEnum == UseTypeEnum.LIQUIDITY_GAP_ANALYSE || useTypeEnum == UseTypeEnum.EXIST_FUNDS_DIS){
            this.getView().setEnable(Boolean.FALSE, row, "chart_usetype");
        }
    }

    /**
     * 取消发布后，设置字段可编辑
     */
    private void setEditableView(){
        // 名称、预测模型、应用菜单、备注及页签
        this.getView().setEnable(Boolean.TRUE, "name", "predictionmodel", "appmenu", "comment", "panel_tab", "report_tab");
        // 显示保存按钮
        this.getView().setVisible(Boolean.TRUE, "bar_save");
    }

    /**
     * 发布后，设置字段不可编辑
     */
    private void setUnEditableView(){
        // 名称、预测模型、应用菜单、备注及页签
        this.getView().setEnable(Boolean.FALSE, "name", "predictionmodel", "appmenu", "comment", "panel_tab", "report_tab");
        // 隐藏保存按钮
        this.getView().setVisible(Boolean.FALSE, "bar_save");
    }


    /**
     * 获取默认预测模型
     * @param systemId
     * @return
     */
    private Long getDefaultPredictionModel(Long systemId){
        // Ordering by id ascending with a limit of 1 picks the oldest prediction model of the
        // system.
        List<Object> predictionModelPks = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel", new QFilter[]{
                        new QFilter("bodysys", "=", systemId)
                }, "id asc",
                1);
        if (EmptyUtil.isEmpty(predictionModelPks)) {
            return null;
        }
        return (Long) predictionModelPks.get(0);
    }

    /**
     * 一个体系下不能超过5个分析方案新增
     * @param systemId
     * @param predictModelId
     * @return
     */
    private boolean validatePredictionModelMaxSchemeSize(Long systemId, Long predictModelId){
        // With no system or model there is nothing to count, so the check passes.
        if (EmptyUtil.isEmpty(systemId) || EmptyUtil.isEmpty(predictModelId)){
            return true;
        }
        // The count is per system and prediction model pair. Schemes of the same system that use
        // another model do not count.
        DynamicObjectCollection existSchemeDyColl = QueryServiceHelper.query("cff_analyse_scheme", String.join(",", "id", "predictionmodel.id"),
                new QFilter("bodysys","=", systemId).and("predictionmodel","=", predictModelId).toArray());

        Set<Long> existSchemeIdSet = existSchemeDyColl.stream().map(schemeDy -> schemeDy.getLong("id")).collect(Collectors.toSet());
        // For example, five schemes that already use this model make a sixth fail, so
        // afterCreateNewData leaves the model empty.
        if (existSchemeIdSet.size() >= 5){
            String errorMsg = String.format(ResManager.loadKDString("操作失败，一个体系下最多可创建%1$s个分析方案，请选择已有记录进行修改。", "AnalyseSchemePlugin_11", "tmc-cff-formplugin"), 5);
            this.getView().showTipNotification(errorMsg);
            return false;
        }
        return true;
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String key = evt.getFieldKey();
        // Only the dataset cell opens the chart form. Clicks in other cells are ignored.
        if ("chart_dataset".equals(key)){
            DynamicObject modelDy = (DynamicObject)this.getModel().getValue("predictionmodel");
            // A prediction model is required first, because openChartConfigView passes its primary
            // key to the chart form.
            if (EmptyUtil.isEmpty(modelDy)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择预测模型。", "AnalyseSchemePlugin_05", "tmc-cff-formplugin"));
                return;
            }
            this.openChartConfigView();
        }
    }

    /**
     * Double clicks do nothing. The method exists only because CellClickListener requires it.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }


}

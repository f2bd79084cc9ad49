/*
 * Drives the entry form for a smart forecasting setting. On new data it fills the body system and
 * that system's first prediction model, and before binding it rebuilds the impact-factor display
 * text. After binding it locks the content panel when the user may not edit. Field changes reset
 * dependent values, such as the data period range and a row's forecast items, and save is blocked
 * when rows with the same cash-flow attribute share forecast items. Two modal child forms report
 * back through closedCallBack under the action ids "algosetting" and "impactfactorsshow", and they
 * open read-only while the page-cache key "dataChangeStatus" holds "0".
 */
package kd.tmc.cff.formplugin.prediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.helper.ModelHelper;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.formplugin.prediction.dto.PredictImpactFactorsDTO;
import kd.tmc.cff.utils.SystemIdUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 智能预测模型-基础数据录入界面插件
 */
public class PredictSettingPlugin extends AbstractBasePlugIn {

    /**
     * Registers the click on the impact-factor display control and attaches the three F7 filters
     * for period type, org and forecast item.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("impactfactorsshow");
        initBaseDataListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取需要设置的参数1 体系
        Long systemId = SystemIdUtil.getParentViewSystemId(this.getView(), "cache:predictionmodel:bodysys:id");
        // The system id is read through SystemIdUtil from the parent view with the cache key
        // shown. It is set before the model lookup, and all three F7 filters read bodysys.
        this.getModel().setValue("bodysys", systemId);
        // 获取需要设置的参数2 预测模型
        Long predictionModelId = getDefaultPredictionModel(systemId);
        // When the system has no prediction model, getDefaultPredictionModel returns null and the
        // field stays empty. The forecast item F7 then stops at the assertion asking for a model.
        this.getModel().setValue("predictionmodel", predictionModelId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The impact-factor display column is not rebuilt elsewhere on load, so it is refreshed
        // from the stored tags on every bind.
        super.beforeBindData(e);
        // 初始化分录-智能预测参数
        this.initParamEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object enableStr = this.getModel().getValue("enable");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 获取体系
        DynamicObject bodyDy = getModel().getDataEntity().getDynamicObject("bodysys");
        long bodySystem = bodyDy.getLong("id");
        List<Long> authModelId = ModelHelper.getAuthModelId();
        boolean orgEmpty = getModel().getEntryEntity("orgentry").isEmpty();
        // noAuth is true when the current system id is absent from the ids
        // ModelHelper.getAuthModelId returns.
        boolean noAuth = !authModelId.contains(bodySystem);
        // The stored enable flag is compared as the string "1" and counts only in EDIT status, so
        // a new form or a VIEW form is never locked by it.
        boolean enable = status == OperationStatus.EDIT && EmptyUtil.isNoEmpty(enableStr) && "1".equals(enableStr.toString());
        // The panel is locked in two cases: the user lacks the system and the org entry is empty,
        // or an enabled record is opened for editing. For example, EDIT status with enable "1"
        // locks the panel even when the user has full authority.
        if ((noAuth && orgEmpty) || enable) {
            this.getView().setEnable(false, "conentpanel");
            this.getView().setVisible(false, "bar_save");
            // 关闭界面弹出窗口修改框
            this.getModel().setDataChanged(false);
            // Clearing the changed flag keeps the values set during loading from counting as
            // edits. "0" is the only value this plugin writes to dataChangeStatus, and both child
            // forms read it to decide whether to open in VIEW status.
            this.getPageCache().put("dataChangeStatus", "0");
        } else {
            this.getView().setEnable(true, "conentpanel");
            this.getView().setVisible(true, "bar_save");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison. It returns early only when both values are the same
        // object, for example both null, so equal but distinct values still go through the switch.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "useperiodtype":
                // Any change to the selected period types recomputes the allowed dataperiod range
                // and resets its value.
                this.setDataPeriodScopeAndDefaultValue();
                break;
            case "cashflowattr":
                // 修改现金流属性时，清空当前行预测项目数据
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("paramentry");
                // The row's forecast items were chosen under the old attribute, and the item F7
                // filters by cashflowattr, so the current row's items are cleared.
                this.getModel().setValue("predictitemscope", null, entryCurrentRowIndex);
                break;
            // The boolean result is ignored here, so a change only shows a tip for duplicates.
            // Only the save branch cancels on it.
            case "predictitemscope":
                // 指定预测项目时，校验
                this.validateParamEntryItemScope();
                break;
            default: break;
        }
    }

    /**
     * 按钮控件事件监听
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "save":
                // 保存前删除分录空行
                this.beforeSaveDelEmptyRow();
                // 保存前校验-分录多条预测参数设置-预测项目不能有重复
                if (this.validateParamEntryItemScope()) {
                    args.setCancel(true);
                    return;
                }
                break;
            // showPredictAlgoModal cancels the operation itself when the current row has no
            // algorithm.
            case "algosetting":
                // 设置参数
                this.showPredictAlgoModal(args);
                break;
            case "newentry":
                // Adding is refused once the entry already holds 10 rows, so this operation never
                // grows the entry past 10.
                int size = this.getModel().getEntryEntity("paramentry").size();
                if (size >= 10) {
                    getView().showTipNotification(ResManager.loadKDString("智能预测参数最多可设置10个，请确认。", "PredictSettingPlugin_2",
                            "tmc-cff-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default: break;
        }
    }

    /**
     * 点击事件监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The child form receives the stored impact-factor JSON and the current row index. Its
        // return data is handled in closedCallBack under the same action id.
        if ("impactfactorsshow".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置页面标识
            parameter.setFormId("cff_impactfactor");
            // 界面不可编辑时以查看状态打开
            String dataChangeStatus = this.getPageCache().get("dataChangeStatus");
            // The child opens in VIEW only when dataChangeStatus is "0", which afterBindData
            // writes when it locks the panel. Otherwise it opens in EDIT.
            if (EmptyUtil.isNoEmpty(dataChangeStatus) && EmptyUtil.equals(dataChangeStatus, "0")) {
                parameter.setStatus(OperationStatus.VIEW);
            } else {
                parameter.setStatus(OperationStatus.EDIT);
            }
            parameter.setCloseCallBack(new CloseCallBack(this, "impactfactorsshow"));
            // 设置传递的参数
            parameter.setCustomParam("impactfactors", this.getModel().getValue("impactfactors_tag"));
            // 预置选中行
            parameter.setCustomParam("impactfactor_select_index", this.getModel().getEntryCurrentRowIndex("paramentry"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 关闭回调事件有多个，需要执行相关的操作，使用actionId来标识每个回调事件
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the child form closed without data, so nothing is changed for either
        // action.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "algosetting":
                // 0. 设置参数关闭回调事件
                this.closeBackSetParamSetting(returnData);
                break;
            case "impactfactorsshow":
                // 1. 影响因素关闭回调事件
                Map<Integer, List<PredictImpactFactorsDTO>> rowEntry = (Map) CffSerializeUtil
                        .deserializeJson(returnData.toString(), Map.class);
                // Each key is a row index and each value is that row's factor list. The display
                // field gets the names joined by the full-width semicolon, and the tag keeps the
                // list as JSON so initParamEntry can rebuild the names on the next load.
                rowEntry.forEach((k, v) -> {
                    // 展示页面逻辑
                    String names = v.stream().map(PredictImpactFactorsDTO::getImpactName)
                            .collect(Collectors.joining("；"));
                    this.getModel().setValue("impactfactorsshow", names, k.intValue());
                    // 展示页面和数据库逻辑
                    this.getModel().setValue("impactfactors_tag", CffSerializeUtil.serializeJson(v), k.intValue());
                });
                break;
            default: break;
        }
    }

    /**
     * 保存前删除分录空行
     */
    private void beforeSaveDelEmptyRow() {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentry");
        int index = 0;
        // Indexes are collected first and deleted in one call, so removing a row does not shift
        // the positions of rows still being scanned. For example, empty org in rows 0 and 2 of
        // three gives [0, 2] and keeps only the former row 1.
        List<Integer> delRow = new ArrayList<>(orgEntity.size());
        for (DynamicObject org : orgEntity) {
            if (EmptyUtil.isEmpty(org.get("org"))) {
                delRow.add(index);
            }
            index++;
        }
        if (EmptyUtil.isNoEmpty(delRow)) {
            int[] removeRowIdxArr = delRow.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows("orgentry", removeRowIdxArr);
        }
    }

    /**
     * 初始化分录-智能预测参数
     */
    private void initParamEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("paramentry");
        // An empty entry has nothing to rebuild.
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        int index = 0;
        for (DynamicObject entryRow : entryEntity) {
            String impactTag = entryRow.getString("impactfactors_tag");
            // Rows without a tag keep their display text. The index still advances so later rows
            // are written at their own positions.
            if (EmptyUtil.isEmpty(impactTag)) {
                index++;
                continue;
            }
            List<PredictImpactFactorsDTO> impactFactorsDTOList = CffSerializeUtil.deserializeList(impactTag,
                    PredictImpactFactorsDTO.class);
            // Only the display field is written, and the tag is left as stored.
            if (EmptyUtil.isNoEmpty(impactFactorsDTOList)) {
                String names = impactFactorsDTOList.stream().map(PredictImpactFactorsDTO::getImpactName)
                        .collect(Collectors.joining("；"));
                this.getModel().setValue("impactfactorsshow", names, index);
            }
            index++;
        }
    }

    /**
     * 基础资料F7过滤
     */
    private void initBaseDataListener() {
        // 使用周期类型
        BasedataEdit reportBE = this.getControl("useperiodtype");
        reportBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取体系
            DynamicObject bodyDy = getModel().getDataEntity().getDynamicObject("bodysys");
            // Without a system there is nothing to filter by, so the selection is cancelled rather
            // than showing an unfiltered list.
            if (EmptyUtil.isEmpty(bodyDy)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Both names are dotted paths into the applyrereportentry entry of cff_bodysysmanage.
            // The query therefore returns one row per entry row of this system whose report type
            // status is enable.
            String reportType = String.join(".", "applyrereportentry", "rerporttype");
            String reportTypeStatus = String.join(".", "applyrereportentry", "rereporttypestatus");
            DynamicObjectCollection periodTypeColl = QueryServiceHelper.query("cff_bodysysmanage", reportType, new QFilter[]{
                    new QFilter("id", "=", bodyDy.getLong("id")),
                    new QFilter(reportTypeStatus, "=", "enable")
            });
            if (EmptyUtil.isEmpty(periodTypeColl)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The report type ids become the allowed set, further limited to enabled period types.
            // If no entry row matched, the selection was already cancelled above.
            List<Long> periodTypeIds = periodTypeColl.stream().map(i -> i.getLong(reportType)).collect(Collectors.toList());
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("id", "in", periodTypeIds));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        // 组织权限过滤
        BasedataEdit orgBaseData = this.getControl("org");
        orgBaseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取体系
            DynamicObject bodyDy = getModel().getDataEntity().getDynamicObject("bodysys");
            if (EmptyUtil.isEmpty(bodyDy)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 权限组织
            List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager(this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("bodysystem", "=", bodyDy.getLong("id")));
            qFilter.and(new QFilter("dimtype", "=", CffDimensionEnum.ORG.getNumber()));
            qFilter.and(new QFilter("id", "in", orgIds));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        // 预测项目
        BasedataEdit itemScope = this.getControl("predictitemscope");
        itemScope.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取体系
            DynamicObject bodyDy = getModel().getDataEntity().getDynamicObject("bodysys");
            if (EmptyUtil.isEmpty(bodyDy)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The filter depends on the current param row's cashflowattr, so the selection stops
            // when no row entity is found at the current index.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("paramentry");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("paramentry", entryCurrentRowIndex);
            if (EmptyUtil.isEmpty(entryRowEntity)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 只能展示预测模型下的预测项目，并按当前行现金流属性过滤
            DynamicObject predictModel = (DynamicObject) this.getModel().getValue("predictionmodel");
            // This check fails when the header has no prediction model. The next check, with the
            // same message, fails when the repository loads no model for that id.
            CffAssertUtil.isNotNull(predictModel, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictSettingPlugin_3",
                    "tmc-cff-formplugin", new Object[0]));
            PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(predictModel.getLong("id"));
            CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictSettingPlugin_3",
                    "tmc-cff-formplugin", new Object[0]));
            List<Long> allSubjectIds = predictionModelDTO.getAllSubjectIds();
            String casFlowAttr = entryRowEntity.getString("cashflowattr");
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("bodysystem", "=", bodyDy.getLong("id")));
            qFilter.and(new QFilter("dimtype", "=", CffDimensionEnum.SUBJECT.getNumber()));
            qFilter.and(new QFilter("cashflowattr", "=", casFlowAttr));
            qFilter.and(new QFilter("id", "in", allSubjectIds));
            // With no order and a limit of -1, all matching cff_member keys are fetched: enabled
            // subject members of this system that have the row's cash-flow attribute and belong to
            // the model.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_member", new QFilter[]{qFilter}, null, -1);
            // When nothing matches, the row's existing items are cleared and a tip is shown
            // instead of an empty list.
            if (EmptyUtil.isEmpty(ids)) {
                beforeF7SelectEvent.setCancel(true);
                this.getModel().setValue("predictitemscope", null, entryCurrentRowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("无可添加的预测项目，请先配置体系下的预测模型。", "PredictSettingPlugin_4",
                        "tmc-cff-formplugin", new Object[0]));
                return;
            }
            // setQFilters replaces the list filters with this single id filter.
            QFilter idFilter = new QFilter("id", "in", ids);
            idFilter.and(new QFilter("dimtype", "=", CffDimensionEnum.SUBJECT.getNumber()));
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(idFilter));
        });
    }

    /**
     * 获取需要展示的数据周期。当选择【使用周期类型】时，计算出最小周期，再根据使用周期类型设定特定范围
     */
    private void setDataPeriodScopeAndDefaultValue() {
        Object value = this.getModel().getValue("useperiodtype");
        // An empty selection clears dataperiod but leaves the control's range metadata as it was.
        if (EmptyUtil.isEmpty(value)) {
            this.setDefaultVal(null);
            return;
        }
        List<PeriodType> periodTypes = Collections.emptyList();
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) value;
        if (EmptyUtil.isNoEmpty(mulBasedataDynamicObjectCollection)) {
            // Each selected base data row is mapped through its orgreportcycle number to a
            // PeriodType.
            periodTypes = mulBasedataDynamicObjectCollection.stream().map(i -> i.getDynamicObject("fbasedataid"))
                    .map(i -> i.getString("orgreportcycle")).map(PeriodType::getByNumber).collect(Collectors.toList());
        }
        if (EmptyUtil.isEmpty(periodTypes)) {
            this.setDefaultVal(null);
            return;
        }
        // The type with the lowest weight sets the range. DAY is only the fallback for an empty
        // stream, which the check above rules out.
        PeriodType maxPeriod = periodTypes.stream().min(Comparator.comparingInt(PeriodType::getWeight)).orElse(PeriodType.DAY);
        Map<String, Object> param = new HashMap<>(8);
        Map<String, Object> item = new HashMap<>(8);
        // Each case sets the control's allowed range and a default value. For example, MONTH gives
        // 0 to 60 with default 36, DAY gives 0 to 180 with 90, and any type not listed gets 0 to
        // 99 with 0.
        switch (maxPeriod) {
            case YEAR:
            case HALF_YEAR:
                item.put("min", 0);
                item.put("max", 10);
                this.setDefaultVal(6);
                break;
            case QUARTER:
                item.put("min", 0);
                item.put("max", 36);
                this.setDefaultVal(12);
                break;
            case MONTH:
                item.put("min", 0);
                item.put("max", 60);
                this.setDefaultVal(36);
                break;
            case YEAR_WEEK:
            case MONTH_WEEK:
                item.put("min", 0);
                item.put("max", 165);
                this.setDefaultVal(54);
                break;
            case TEN_DAY:
                item.put("min", 0);
                item.put("max", 108);
                this.setDefaultVal(36);
                break;
            case DAY:
                item.put("min", 0);
                item.put("max", 180);
                this.setDefaultVal(90);
                break;
            default:
                item.put("min", 0);
                item.put("max", 99);
                this.setDefaultVal(0);
                break;
        }
        param.put("item", item);
        // The new min and max are sent to the dataperiod control under the "item" key.
        this.getView().updateControlMetadata("dataperiod", param);
    }

    /**
     * Writes the header dataperiod value, and null clears it.
     */
    private void setDefaultVal(Integer defaultValue) {
        this.getModel().setValue("dataperiod", defaultValue);
    }

    /**
     * 设置参数关闭回调事件
     */
    private void closeBackSetParamSetting(Object returnData) {
        // Empty return data leaves the stored setting untouched.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        // The returned data is stored as given in paramsettingjson_tag, which showPredictAlgoModal
        // passes back when the form is opened again.
        this.getModel().setValue("paramsettingjson_tag", returnData);
    }

    /**
     * 获取默认预测模型
     *
     * @param systemId 体系ID
     * @return 预测模型ID
     */
    private Long getDefaultPredictionModel(Long systemId) {
        // Sorted by id ascending with a limit of one, so the model with the lowest id is chosen
        // when a system has several.
        List<Object> predictionModelPks = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel", new QFilter[]{
                new QFilter("bodysys", "=", systemId)
        }, "id asc", 1);
        if (EmptyUtil.isEmpty(predictionModelPks)) {
            return null;
        }
        return (Long) predictionModelPks.get(0);
    }

    /**
     * 校验智能预测参数-预测项目
     * 每个预测项目仅支持配置一条预测参数， 当存在重复的预测项目，则给出提示。
     */
    private boolean validateParamEntryItemScope() {
        // With zero or one row there is no pair to compare, so the method returns false without a
        // tip.
        DynamicObjectCollection paramEntry = this.getModel().getEntryEntity("paramentry");
        // 仅允许分录存在多条，才做校验。
        if (EmptyUtil.isEmpty(paramEntry) || paramEntry.size() <= 1) {
            return false;
        }

        // 第一步：根据现金流属性(cashflowattr)分组，只对分组内的行校验
        Map<String, List<Integer>> attrRowMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups and row indexes in entry order, so messages list rows
        // from top to bottom. Rows with no cashflowattr join no group and are never checked.
        int rowIndex = 0;
        for (DynamicObject row : paramEntry) {
            String cashFlowAttr = row.getString("cashflowattr");
            if (EmptyUtil.isEmpty(cashFlowAttr)) {
                rowIndex++;
                continue;
            }
            attrRowMap.computeIfAbsent(cashFlowAttr, k -> new ArrayList<>()).add(rowIndex);
            rowIndex++;
        }
        List<String> conflictMessages = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : attrRowMap.entrySet()) {
            List<Integer> rowIndexes = entry.getValue();
            // 只有分组内行数大于1才需要校验
            if (rowIndexes.size() <= 1) {
                continue;
            }
            // 第二步：收集本分组每一行的预测项目id集合
            Map<Integer, Set<Long>> rowItemMap = new LinkedHashMap<>();
            for (Integer idx : rowIndexes) {
                DynamicObject row = paramEntry.get(idx);
                Object scopeVal = row.get("predictitemscope");
                // A row without items is stored as null, and null makes every pair that contains
                // that row a conflict.
                if (EmptyUtil.isEmpty(scopeVal)) {
                    // 预测项目为空，视为与同组其它行冲突
                    rowItemMap.put(idx, null);
                    continue;
                }
                MulBasedataDynamicObjectCollection scopeColl = (MulBasedataDynamicObjectCollection) scopeVal;
                Set<Long> ids = scopeColl.stream()
                        .map(i -> i.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                // An empty id set is also stored as null, so it is treated like a row with no
                // items.
                rowItemMap.put(idx, EmptyUtil.isEmpty(ids) ? null : ids);
            }
            // 第三步：行间两两比对，发现交集
            List<Integer> rowIdxList = new ArrayList<>(rowItemMap.keySet());
            // Each pair in a group is compared once, because j starts after i. Example: rows 0 and
            // 1 both have attribute A with items {5, 7} and {7}. They share 7, so the message
            // names rows 1 and 2, since indexes are shown one-based. A third row with attribute B
            // is alone in its group and is skipped.
            for (int i = 0; i < rowIdxList.size(); i++) {
                for (int j = i + 1; j < rowIdxList.size(); j++) {
                    Integer rowA = rowIdxList.get(i);
                    Integer rowB = rowIdxList.get(j);
                    Set<Long> idsA = rowItemMap.get(rowA);
                    Set<Long> idsB = rowItemMap.get(rowB);
                    if (idsA != null && idsB!= null) {
                        // 交集冲突
                        Set<Long> intersection = new HashSet<>(idsA);
                        intersection.retainAll(idsB);
                        if (!intersection.isEmpty()) {
                            conflictMessages.add(String.format(ResManager.loadKDString("每个预测项目仅支持配置一条预测参数，目前第%d行和第%d行存在重复的预测项目，请修改。", "PredictSettingPlugin_6",
                                    "tmc-cff-formplugin", new Object[0]), (rowA + 1), (rowB + 1)));
                        }
                    } else {
                        // 任一行预测项目为空，视为冲突
                        conflictMessages.add(String.format(ResManager.loadKDString("每个预测项目仅支持配置一条预测参数，目前第%d行和第%d行存在重复的预测项目，请修改。", "PredictSettingPlugin_6",
                                "tmc-cff-formplugin", new Object[0]), (rowA + 1), (rowB + 1)));
                    }
                }
            }
        }
        // All messages are joined into one tip, and true tells the save branch to cancel.
        if (!conflictMessages.isEmpty()) {
            String tip = String.join("；", conflictMessages);
            this.getView().showTipNotification(tip);
            return true;
        }
        return false;
    }

    /**
     * 展示智能预测算法参数设置
     */
    private void showPredictAlgoModal(BeforeDoOperationEventArgs args) {
        // 1. 前置条件判断
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("paramentry");
        // The algorithm is read from the current param row. Without one, the tip is shown and the
        // operation is cancelled, so no form opens.
        Object value = this.getModel().getValue("predictalgo", entryCurrentRowIndex);
        if (EmptyUtil.isEmpty(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择智能预测算法。", "PredictSettingPlugin_1",
                    "tmc-cff-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 2. 预测算法参数设置弹窗
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置页面标识
        parameter.setFormId("cff_predictalgo");
        // 界面不可编辑时以查看状态打开
        String dataChangeStatus = this.getPageCache().get("dataChangeStatus");
        // The same read-only rule applies as for the impact-factor form, driven by
        // dataChangeStatus.
        if (EmptyUtil.isNoEmpty(dataChangeStatus) && EmptyUtil.equals(dataChangeStatus, "0")) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
        }
        // The return data reaches closeBackSetParamSetting through the algosetting action id, and
        // a null return changes nothing.
        parameter.setCloseCallBack(new CloseCallBack(this, "algosetting"));
        // 设置传递的参数
        parameter.setCustomParam("predictalgo", value);
        // The row's algorithm and the stored setting JSON go to the child form as the custom
        // parameters predictalgo and paramsettingjson.
        parameter.setCustomParam("paramsettingjson", this.getModel().getValue("paramsettingjson_tag"));
        this.getView().showForm(parameter);
    }

}

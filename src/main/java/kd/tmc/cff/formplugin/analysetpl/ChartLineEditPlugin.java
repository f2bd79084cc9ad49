/*
 * Drives the line-chart component designer form. On new data it fills the series show entry from
 * stored line-chart rows or, for position analysis templates, with preset indicator rows; on
 * binding it limits which rows may edit the gap flag. Clicking the data-setting cell hands the
 * series dimension numbers to the inherited dataSettingModalShowBySeriesCount, and the closed
 * callbacks write the chosen expression text and a JSON tag back into the current series row.
 * Before the "editreturn" operation it rebuilds subject ids from each row's tag and cancels when
 * an ending subject's input-model formula does not reference its associated beginning subject.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 折线图设计界面
 */
public class ChartLineEditPlugin extends ChartComponentsBase {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration click() never receives events for the data-setting cell.
        addClickListeners("datasetting_show");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // initSeriesEntry restores the dataChanged flag only around its own writes, so the
        // targetcomponent value set on the next line is not covered by that restore.
        initSeriesEntry();
        getModel().setValue("targetcomponent", "FUNDS_GAP");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        initSeriesDim();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Loads the rows of the line-chart data type into the show entry before the loop below
        // reads it.
        transferToSeriesShowEntryByDataType(ComponentTypeEnum.LINE_CHART.getValue());

        // 设置指标的可修改状态
        UseTypeEnum useType = getUseType();
        // For other use types the calcgap_show enable state is left as it is.
        if (useType == UseTypeEnum.POSITION_ANALYSE) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("seriesvalueentry_show");
            for (int i = 0; i < entryEntity.size(); i++){
                DynamicObject dynamicObject = entryEntity.get(i);
                String indexItems = dynamicObject.getString("indexitems_show");
                IndexItemEnum anEnum = IndexItemEnum.getEnum(indexItems);
                // Row i of the collection matches grid row i; a PERIOD_END_BALANCE row stays
                // editable, while a BEST_CASH_HOLD_TOP or BEST_CASH_HOLD_LOW row is locked.
                getView().setEnable(anEnum == IndexItemEnum.PERIOD_END_BALANCE, i, "calcgap_show");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change set entry is read, so for a batch change the values of the other
        // rows are not passed on.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (name) {
            case "leftseriesdim":
                // seriesDimCheck receives the new and old dimension value along with the indicator
                // items CUSTOM and PERIOD_END_BALANCE.
                EnumSet<IndexItemEnum> enums
                        = EnumSet.of(IndexItemEnum.CUSTOM, IndexItemEnum.PERIOD_END_BALANCE);
                seriesDimCheck(name, newValue, oldValue, enums);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key) {
            case "datasetting_show":
                // Opens nothing when leftseriesdim is empty.
                dataSettingModalShow();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        switch (actionId) {
            // These keys must match the action ids used when the setting dialogs were opened, or
            // the returned data is dropped by the default branch.
            case "one_series_datasetting_show":
                oneSeriesSetting(evt);
                break;
            case "more_series_datasetting_show":
                moreSeriesSetting(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 多组数据展示比较回调
     *
     * @param evt
     */
    private void moreSeriesSetting(ClosedCallBackEvent evt) {
        // A dialog closed without return data leaves the current row unchanged.
        if (EmptyUtil.isEmpty(evt.getReturnData())) {
            return;
        }

        // 保存维度组合信息到分录，并且更新界面显示.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("seriesvalueentry_show");
        // The returned JSON is stored unchanged in the tag column so checkEndPeriodSubjectFormula
        // can deserialize it later; only its expressText is shown.
        ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(evt.getReturnData().toString(), ChartSeriesEntryDimInfoDTO.class);
        getModel().setValue("datasetting_show", dimInfoDTO.getExpressText(), currentRowIndex);
        getModel().setValue("datasettingtag_show", evt.getReturnData().toString(), currentRowIndex);
    }

    /**
     * 单组数据展示比较
     *
     * @param evt
     */
    private void oneSeriesSetting(ClosedCallBackEvent evt) {
        if (EmptyUtil.isEmpty(evt.getReturnData())){
            return;
        }

        // The one-series dialog returns a map holding "expression" and "expressiondesc"; the cast
        // is unchecked.
        Map<String, String> resultMap = (Map<String, String>) evt.getReturnData();
        String expression = resultMap.get("expression");
        String expressionDesc = resultMap.get("expressiondesc");

        if (EmptyUtil.isNoEmpty(expressionDesc)) {
            // Removes the brackets from the description only, for example "[A]+[B]" becomes "A+B";
            // the raw expression keeps them.
            expressionDesc = expressionDesc.replaceAll("\\[", "").replaceAll("]", "");
        }

        // 更新当前行数据设置值
        int currentRowIndex = getModel().getEntryCurrentRowIndex("seriesvalueentry_show");
        ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
        dimInfoDTO.setExpress(expression);
        dimInfoDTO.setExpressText(expressionDesc);

        getModel().setValue("datasetting_show", expressionDesc, currentRowIndex);
        // The tag holds the bracketed expression, which the editreturn check later parses into
        // subject ids.
        getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfoDTO), currentRowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // 为新增行补充默认值
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Runs for rows added by the user and by batchCreateNewEntryRow; containsProperty guards
        // against rows that lack a column, and existing values are never overwritten.
        for (RowDataEntity row : rowDataEntities) {
            DynamicObject obj = row.getDataEntity();
            if (obj.containsProperty("indexitems_show")
                    && EmptyUtil.isEmpty(obj.get("indexitems_show"))) {
                obj.set("indexitems_show", IndexItemEnum.CUSTOM.getValue());
            }

            if (obj.containsProperty("datatype_show")
                    && EmptyUtil.isEmpty(obj.get("datatype_show"))) {
                obj.set("datatype_show", ComponentTypeEnum.LINE_CHART.getValue());
            }

            if (obj.containsProperty("entrykey")
                    && EmptyUtil.isEmpty(obj.getLong("entrykey"))) {
                // Gives each new series a globally unique key.
                obj.set("entrykey", DB.genGlobalLongId());
            }
        }
        // Values were set directly on the data entities rather than through setValue, so the grid
        // needs an explicit refresh.
        getView().updateView("seriesvalueentry_show");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "editreturn":
                // Only the "editreturn" operation is validated; every other operation passes
                // through.
                checkEndPeriodSubjectFormula(args);
                break;
            default:
                break;
        }
    }

    private void checkEndPeriodSubjectFormula(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("seriesvalueentry_show");
        // With no series rows the operation goes ahead unchecked.
        if (EmptyUtil.isEmpty(entryEntity)){
            return;
        }
        // 查询体系
        FundPlanSystem system = BodySystemRepository.loadSystem(getBodySysId());
        // Asserts that the body system was loaded, using the localized prompt to choose an
        // analysis system.
        CffAssertUtil.isNotNull(system,
                ResManager.loadKDString("请先选择预测分析体系。", "ChartLineEditPlugin_0",
                        "tmc-cff-formplugin", new Object[0]));
        // 获取科目期初期末对应关系
        Map<Long, Long> endBeginSubjectMap = getEndBeginSubjectMap(system);
        // 获取科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 查询科目对应的输入模型（科目公式）
        List<PredictionModelDTO> predictionModelDTOS = PredictionModelRepository.loadModelBySystemId(getBodySysId());
        CffAssertUtil.isNotEmpty(predictionModelDTOS,
                ResManager.loadKDString("请先配置体系下的预测模型。",
                        "ChartLineEditPlugin_1", "tmc-cff-formplugin", new Object[0]));
        // 体系科目id -> 预测项目 的映射关系
        Map<Long, PredictionModelDTO.PredictionItem> formulaMap = predictionModelDTOS.get(0).getFormulaMap();

        boolean isCancel = false;
        // 逐行校验系列中所选的科目
        for (DynamicObject entry : entryEntity) {
            // 数据设置
            String dataSettingShow = entry.getString("datasettingtag_show");
            // Rows that never went through the data-setting dialog have no tag and are skipped.
            if (EmptyUtil.isEmpty(dataSettingShow)) {
                continue;
            }
            ChartSeriesEntryDimInfoDTO dataSettingDTO
                    = CffSerializeUtil.deserializeJson(dataSettingShow, ChartSeriesEntryDimInfoDTO.class);
            // Multi-dimension rows keep subjects inside dimension combinations, while
            // single-series rows keep them as formula variables.
            boolean multiDimCompute = dataSettingDTO.isMultiDimCompute();
            List<Long> subjectIds;
            if (multiDimCompute){
                List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dataSettingDTO.getDimComputeInfo();
                if (EmptyUtil.isEmpty(dimComputeInfo)){
                    continue;
                }
                // Flattens every combination list, skipping null lists, and keeps the member ids
                // whose dimension id equals the subject dimension's id.
                subjectIds = dimComputeInfo.stream().
                        map(ChartSeriesEntryDimComputeDTO::getDimCombinaList)
                        .filter(Objects::nonNull).flatMap(Collection::stream)
                        .filter(i -> Objects.equals(i.getDimId(), subjectDim.getId()))
                        .map(ChartSeriesEntryDimCombinaDTO::getMemberId).collect(Collectors.toList());
            } else {
                String express = dataSettingDTO.getExpress();

                // Each variable such as "[123]" is stripped to "123" and parsed as a Long; a
                // non-numeric variable makes Long.valueOf throw.
                String[] values = FormulaEngine.extractVariables(express);
                subjectIds = new ArrayList<>(16);
                if (EmptyUtil.isNoEmpty(values)){
                    for (String expressUnit : values) {
                        expressUnit = expressUnit.replaceAll("\\[","").replaceAll("]","");
                        subjectIds.add(Long.valueOf(expressUnit));
                    }
                }
            }

            if (EmptyUtil.isEmpty(subjectIds)){
                continue;
            }

            // The first offending row stops the loop, so later rows are not checked.
            isCancel = checkEndSubjectFormulaRelBeginSubject(subjectIds, endBeginSubjectMap, formulaMap);

            if (isCancel){
                break;
            }
        }
        if (isCancel){
            // Cancelling here keeps the form open and shows the reason as a tip.
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("当前组件禁止选择公式中不包含对应期初的期末预测项目，请重新选择。",
                    "ChartLineEditPlugin_2", "tmc-cff-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true as soon as one selected subject has a beginning subject mapping and an
     * input-model formula whose expression text does not contain that beginning id; for example
     * subject 100 mapped to 90 passes with "[90]+[50]" but fails with "[55]".
     */
    private boolean checkEndSubjectFormulaRelBeginSubject(List<Long> subjectIds,
                                                       Map<Long, Long> endBeginSubjectMap,
                                                       Map<Long, PredictionModelDTO.PredictionItem> formulaMap) {
        boolean isCancel = false;
        for (Long endPeriodSubjectId : subjectIds) {
            // 多个科目循环，判断科目是否正确
            Long beginId = endBeginSubjectMap.get(endPeriodSubjectId);

            PredictionModelDTO.PredictionItem predictionItem = formulaMap.get(endPeriodSubjectId);

            // Subjects without a prediction item, an input model or a beginning mapping are not
            // checked.
            if (EmptyUtil.isEmpty(predictionItem) || EmptyUtil.isEmpty(predictionItem.getInputModel()) || EmptyUtil.isEmpty(beginId)) {
                continue;
            }
            // 获取输入模型 取出expression expression 为公式 查看是否包含期初
            InputModelSubjectFormulaDTO instance = InputModelSubjectFormulaDTO.getInstance(predictionItem.getInputModel());
            if (EmptyUtil.isEmpty(instance)) {
                continue;
            }
            if (!instance.getExpression().contains(beginId.toString())) {
                isCancel = true;
                break;

            }
        }
        return isCancel;
    }

    /**
     * Maps each subject member id to its associated account's id; it returns an empty map when the
     * system has no subject dimension.
     */
    public Map<Long, Long> getEndBeginSubjectMap(FundPlanSystem system) {

        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (Objects.isNull(subjectDim)) {
            return new HashMap<>(0);
        }
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Every member is cast to AccountMember, and only members with both a period direction and
        // an associated account are kept.
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(item -> Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount()))
                .collect(Collectors.toList());

        // On duplicate member ids the first mapping wins.
        return endMemberList.stream().collect(Collectors.toMap(DimMember::getId, k -> k.getAssociateAccount().getId(), (k1, k2) -> k1));
    }

    private void initSeriesEntry() {
        String type = ComponentTypeEnum.LINE_CHART.getValue();
        // Stored line-chart rows take precedence; presets are created only when none exist.
        if (hasDbData(type)) {
            transferToSeriesShowEntryByDataType(type);
            return;
        }

        clearShowEntry();
        // Captures the dirty flag so that writing preset rows does not mark a new form as changed.
        boolean dataChanged = getModel().getDataChanged();

        // 头寸分析模板插入预设系列
        UseTypeEnum useType = getUseType();
        if (useType == UseTypeEnum.POSITION_ANALYSE) {
            int index = 0;
            // 预设展示最佳持有上下限、预测期末余额
            EnumSet<IndexItemEnum> enums
                    = EnumSet.of(
                            IndexItemEnum.PERIOD_END_BALANCE,
                            IndexItemEnum.BEST_CASH_HOLD_TOP,
                            IndexItemEnum.BEST_CASH_HOLD_LOW);

            // Returns the new row indices; EnumSet iterates in the enum's declaration order, so
            // rows follow that order rather than the order listed in of().
            int[] newRowIndexes = getModel().batchCreateNewEntryRow("seriesvalueentry_show", enums.size());
            for (IndexItemEnum anEnum : enums) {
                int row = newRowIndexes[index];
                // 系列标识key
                getModel().setValue("entrykey", DB.genGlobalLongId(), row);
                // 指标项
                getModel().setValue("indexitems_show", anEnum.getValue(), row);
                // 系列名称显示
                getModel().setValue("seriesname_show", anEnum.getName(), row);
                // 期末余额默认计算缺口
                if (anEnum == IndexItemEnum.PERIOD_END_BALANCE) {
                    // Only the ending balance series has the gap calculation switched on by
                    // default.
                    getModel().setValue("calcgap_show", true, row);
                }
                // 组件类型
                getModel().setValue("datatype_show", type, row);
                // 是否预设系列
                getModel().setValue("preset_show", true, row);

                index++;
            }
        }

        // Restores the flag captured above, discarding the dirty state caused by the preset
        // writes.
        getModel().setDataChanged(dataChanged);
    }

    private void dataSettingModalShow() {

        // 序列维度
        List<String> numberList = null;
        // leftseriesdim is a comma-separated list of numbers; blank pieces are dropped, so "a,,b"
        // yields [a, b].
        Object seriesDim = getModel().getValue("leftseriesdim");
        if (EmptyUtil.isNoEmpty(seriesDim)) {
            numberList = Arrays.stream(seriesDim.toString().split(","))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        }

        if (EmptyUtil.isEmpty(numberList)) {
            return;
        }

        // 头寸分析时只允许选择已启用的期末科目
        if (getUseType() == UseTypeEnum.POSITION_ANALYSE) {
            // Reads the enabled subject members of the current body system with their beginning or
            // ending mark.
            DynamicObjectCollection subjectColl
                    = QueryServiceHelper.query("cff_member", "id,number,beginorendmark",
                    new QFilter[] {
                            new QFilter("bodysystem", "=", getBodySysId()),
                            new QFilter("dimtype", "=", CffDimensionEnum.SUBJECT.getNumber()),
                            new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                    });
            List<Long> subjectIds = null;

            if (EmptyUtil.isNoEmpty(subjectColl)) {
                // Keeps only the members marked with the ending period direction.
                subjectIds = subjectColl.stream().filter(i -> Objects.equals(i.getString("beginorendmark"),
                        PeriodDirection.ENDING.getNumber()))
                        .map(item -> item.getLong("id"))
                        .collect(Collectors.toList());
            }

            // Set on this form's show parameter; it is null when the query returned no subjects.
            getView().getFormShowParameter().setCustomParam("subjectIdRange", subjectIds);
        }

        // 数据设置
        dataSettingModalShowBySeriesCount(numberList);
    }
}

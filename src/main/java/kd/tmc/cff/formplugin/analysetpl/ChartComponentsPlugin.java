/*
 * Sets up a chart component form that a parent template opens, and returns the edited component to
 * that parent. Both afterCreateNewData and beforeBindData copy the header values passed in the
 * custom parameters into the model. They then fill the x dimension, data source and metric
 * defaults according to the use type. transferFromCache either resets the form after a use-type
 * switch or restores a component from the parent's serialized JSON. On return, beforereturn checks
 * every series for a data setting, then chains editreturn, which merges the series into
 * seriesvalueentry and hands the data entity back to the parent.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.utils.MatchRuleUtil;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The series cache, getBodySysId, getChartSeriesEntryDTOS and seriesEntrySerialization come from
 * ChartComponentsBase; this class adds the lifecycle seeding, validation and return handling
 * around them.
 */
public class ChartComponentsPlugin extends ChartComponentsBase {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // Without custom parameters the new record keeps its blank defaults, and none of the init
        // steps below run.
        if (EmptyUtil.isEmpty(customParams)) {
            return;
        }

        // These values must be set before the init calls, because each init method reads usetype
        // back from the model.
        getModel().setValue("predictionmodel", customParams.get("parentpredictmodelid"));
        getModel().setValue("usetype", customParams.get("parentusetype"));
        getModel().setValue("componenttype", customParams.get("parentcomponenttype"));

        getModel().setValue("name", customParams.get("parentcomponentname"));
        // number receives the same parentusetype value as usetype.
        getModel().setValue("number", customParams.get("parentusetype"));

        initDimXCombo();
        // Passing false fills datasouce only when it is still empty, so it never overwrites an
        // existing selection here.
        initDataSourceByUseType(false);
        initMetricField();
        initXDimField();
        initMetricValField();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Header seeding runs again on every bind, and transferFromCache runs last, so values
        // copied from the parent JSON are applied after the seeded ones.
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        getModel().setValue("predictionmodel", customParams.get("parentpredictmodelid"));
        getModel().setValue("usetype", customParams.get("parentusetype"));
        getModel().setValue("componenttype", customParams.get("parentcomponenttype"));

        getModel().setValue("name", customParams.get("parentcomponentname"));
        getModel().setValue("number", customParams.get("parentusetype"));

        // Data source and metric defaults are not re-run here; transferFromCache re-runs them only
        // when the use type has switched.
        initDimXCombo();
        initXDimField();
        initMetricValField();
        transferFromCache();
    }

    @Override
    public void afterBindData(EventObject e) {
        // beforeBindData sets values through the model, which would mark the form as changed, so
        // the flag is cleared once binding is done.
        super.afterBindData(e);
        //静默赋值时，会导致单据状态修改，取消该标志
        getModel().setDataChanged(false);
    }

    /**
     * Takes one of three paths: a use-type switch with no parent JSON resets sources, metrics,
     * settings and series; no switch and no JSON only refreshes the shown expression text; parent
     * JSON is deserialized and copied into the model before the text is refreshed.
     */
    private void transferFromCache() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        if (EmptyUtil.isEmpty(customParams)) {
            return;
        }

        Object useTypeChange = customParams.get("useTypeChange");
        // A value of "true" (in any letter case) or Boolean.TRUE gives true; a missing value or
        // any other text gives false.
        boolean switchType = !EmptyUtil.isEmpty(useTypeChange) && Boolean.parseBoolean(useTypeChange.toString());

        Object parentJson = customParams.get("parentcomponentjson");
        if (EmptyUtil.isEmpty(parentJson)) {
            if (switchType) {
                // true forces datasouce to be replaced, since the sources chosen for the previous
                // use type no longer apply.
                initDataSourceByUseType(true);
                initMetricField();
                // Values are cleared without firing property-change events, so change handlers do
                // not react to the reset.
                TmcViewInputHelper.setValWithoutPropChgEvt(super.getView(), getModel(), "datasetting_head_tag", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(super.getView(), getModel(), "showpercent", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(super.getView(), getModel(), "cashflow", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(super.getView(), getModel(), "maindim", null);
                // The series cache key is the page id plus "seriesvalueentry", so only this form
                // instance's cached series are dropped.
                getPageCache().remove(getView().getPageId() + "seriesvalueentry");

                DynamicObjectCollection entryEntity = getModel().getEntryEntity("seriesvalueentry");
                if (EmptyUtil.isNoEmpty(entryEntity)) {
                    entryEntity.clear();
                }
                return;
            }

            // datasetting_head_tag holds a ChartSeriesEntryDimInfoDTO as JSON; its expression text
            // is what the user sees in datasetting_head_show.
            String dataSetting = (String) getModel().getValue("datasetting_head_tag");
            if (EmptyUtil.isNoEmpty(dataSetting)) {
                ChartSeriesEntryDimInfoDTO dataSettingObj = SerializationUtils.fromJsonString(dataSetting, ChartSeriesEntryDimInfoDTO.class);
                getModel().setValue("datasetting_head_show", dataSettingObj.getExpressText());
            }
            return;
        }

        MainEntityType dt = EntityMetadataCache.getDataEntityType("cff_chart_components");
        // Deserialization uses the cff_chart_components metadata; an empty result leaves the model
        // as it was seeded.
        DynamicObject dataEntity = CffSerializeUtil.deSerializerFromString(dt, parentJson.toString());

        if (EmptyUtil.isEmpty(dataEntity)) {
            return;
        }

        DynamicObjectUtil.copy(dataEntity, getModel().getDataEntity(true), new String[]{""});

        // Read after the copy, so the shown text matches the restored tag rather than the seeded
        // one.
        String dataSetting = (String) getModel().getValue("datasetting_head_tag");
        if (EmptyUtil.isNoEmpty(dataSetting)) {
            ChartSeriesEntryDimInfoDTO dataSettingObj = SerializationUtils.fromJsonString(dataSetting, ChartSeriesEntryDimInfoDTO.class);
            getModel().setValue("datasetting_head_show", dataSettingObj.getExpressText());
        }
    }

    /**
     * Fills the metricvalfield combo from entity fields: cff_stockbalance for the
     * existing-funds-distribution type, the first selected data source for custom types, and
     * nothing for the other types.
     */
    private void initMetricValField() {
        Object useType = getModel().getValue("usetype");
        if (EmptyUtil.isEmpty(useType)) {
            return;
        }

        if (UseTypeEnum.isExistFundsDis(useType.toString())) {
            MatchRuleUtil.initFieldComboEditControl("cff_stockbalance", "cff_stockbalance", (ComboEdit) getControl("metricvalfield"));
        } else if (UseTypeEnum.isCustom(useType.toString())) {
            DynamicObjectCollection dataSourceColl = (DynamicObjectCollection) getModel().getValue("datasouce");
            // Rows whose fbasedataid is empty are skipped, so the first usable source wins. If no
            // source is chosen, the combo stays as it is.
            List<String> dataSourceId = dataSourceColl.stream().filter(i -> EmptyUtil.isNoEmpty(i.getDynamicObject("fbasedataid")))
                    .map(i -> i.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(dataSourceId)) {
                // The id string of the selected source is passed as both metadata arguments.
                String metaName = dataSourceId.get(0);
                MatchRuleUtil.initFieldComboEditControl(metaName, metaName, (ComboEdit) getControl("metricvalfield"));
            }
        }
    }

    /**
     * 该方法存在耦合性，若有维度增减，需同步修改相关逻辑
     */
    private void initXDimField() {
        // Only the revenue, liquidity gap and position analyses get fixed x values: dimension
        // period, shown range "select when viewing", and the range stored as JSON
        // {"type":"default","value":"SelectWhenViewing"}.
        Object useType = getModel().getValue("usetype");
        if (EmptyUtil.isEmpty(useType)) {
            return;
        }
        // An unknown use-type code gives an empty enum, and the method leaves the x fields
        // untouched.
        UseTypeEnum useTypeEnum = UseTypeEnum.getEnum((String) useType);
        if (EmptyUtil.isEmpty(useTypeEnum)) {
            return;
        }

        switch (useTypeEnum) {
            case REVENUE_ANALYSE:
            case LIQUIDITY_GAP_ANALYSE:
            case POSITION_ANALYSE:
                getModel().setValue("dim_x", CffDimensionEnum.PERIOD.getNumber());
                getModel().setValue("dim_x_rangeshow", ResManager.loadKDString("查看时选择", "ChartComponentsBasePlugin_02", "tmc-cff-formplugin", new Object[0]));
                Map<String, String> dimXRangeMap = new HashMap<>(2);
                dimXRangeMap.put("type", "default");
                dimXRangeMap.put("value", "SelectWhenViewing");
                getModel().setValue("dim_x_range", SerializationUtils.toJsonString(dimXRangeMap));
                break;
            default:
                break;
        }
    }

    private void initDimXCombo() {
        // Replaces any existing combo items, so period becomes the only x dimension the user can
        // pick.
        ComboEdit comboEdit = (ComboEdit) super.getView().getControl("dim_x");

        List<ComboItem> comboItemList = new ArrayList<>(16);
        ComboItem comboItem = new ComboItem(new LocaleString(
                ResManager.loadKDString(
                        "期间",
                        "ChartComponentsBasePlugin_01",
                        "tmc-cff-formplugin", new Object[0])), CffDimensionEnum.PERIOD.getNumber());

        comboItemList.add(comboItem);
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Maps the use type to entity numbers and selects the matching bos_entityobject keys as data
     * sources. For example, POSITION_ANALYSE yields two keys, for cff_forecast_detail and
     * cff_cashflow_setting, while TOTAL_INFLOW yields one.
     */
    private void initDataSourceByUseType(boolean switchType) {
        Object useType = getModel().getValue("usetype");
        if (EmptyUtil.isEmpty(useType)) {
            return;
        }

        UseTypeEnum useTypeEnum = UseTypeEnum.getEnum((String) useType);
        if (EmptyUtil.isEmpty(useTypeEnum)) {
            return;
        }

        // The filter 1 != 1 matches no row, so a use type that is not listed below gets an empty
        // id list.
        QFilter qFilter = new QFilter("1", "!=", 1);

        switch (useTypeEnum) {
            case REVENUE_ANALYSE:
            case LIQUIDITY_GAP_ANALYSE:
            case TOTAL_INFLOW:
            case TOTAL_OUTFLOW:
                qFilter = new QFilter("number", "=", "cff_forecast_detail");
                break;
            case POSITION_ANALYSE:
            case TOTAL_FUNDS_GAPS:
                qFilter = new QFilter("number", "in", Arrays.asList("cff_forecast_detail", "cff_cashflow_setting"));
                break;
            case TOTAL_FUNDS:
            case EXIST_FUNDS_DIS:
                qFilter = new QFilter("number", "=", "cff_forecast_detail");
                break;
            case CUSTOM:
                qFilter = new QFilter("number", "=", "cff_forecast_detail");
                break;
            default:
                break;
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_entityobject", new QFilter[]{qFilter}, null, -1);

        Object value = getModel().getValue("datasouce");
        // On a switch, datasouce is overwritten even when ids is empty, which clears it for
        // unlisted use types.
        if (EmptyUtil.isEmpty(value) || switchType) {
            getModel().setValue("datasouce", ids.toArray());
        }
    }

    /**
     * 该方法存在耦合性，若有默认指标增减，需同步修改相关逻辑
     */
    private void initMetricField() {
        // Selects default metrics from the enabled metric members of the body system, looked up by
        // their preset type. For example, REVENUE_ANALYSE selects the forecast and practical
        // amount members, and TOTAL_FUNDS only the practical one.
        Object useType = getModel().getValue("usetype");
        if (EmptyUtil.isEmpty(useType)) {
            return;
        }

        UseTypeEnum useTypeEnum = UseTypeEnum.getEnum((String) useType);
        if (EmptyUtil.isEmpty(useTypeEnum)) {
            return;
        }

        // Without a body system id no member can be queried, so metrictypes is left unchanged.
        Long bodySysId = getBodySysId();
        if (EmptyUtil.isEmpty(bodySysId)) {
            return;
        }

        String prop = "id,metricpresettype";
        DynamicObjectCollection metricCollDbRes = QueryServiceHelper.query("cff_member", prop,
                new QFilter[]{new QFilter("bodysystem", "=", bodySysId),
                        new QFilter("dimtype", "=", CffDimensionEnum.METRIC.getNumber()),
                        new QFilter("enable", "=", "1")});

        if (EmptyUtil.isEmpty(metricCollDbRes)) {
            return;
        }
        // If several members share a preset type, the first one returned is kept; a preset type
        // missing from the map adds null to metricIds.
        Map<String, Long> metricMap = metricCollDbRes.stream().collect(Collectors.toMap(k -> k.getString("metricpresettype"), v -> v.getLong("id"), (a, b) -> a));
        List<Long> metricIds = new ArrayList<>(6);
        switch (useTypeEnum) {
            case REVENUE_ANALYSE:
            case POSITION_ANALYSE:
                metricIds.add(metricMap.get(TemplateMetricType.FORECAST_AMT.getCode()));
                metricIds.add(metricMap.get(TemplateMetricType.PRACTICAL_AMT.getCode()));
                break;
            case LIQUIDITY_GAP_ANALYSE:
            case TOTAL_INFLOW:
            case TOTAL_OUTFLOW:
            case CUSTOM:
                metricIds.add(metricMap.get(TemplateMetricType.FORECAST_AMT.getCode()));
                break;
            case TOTAL_FUNDS:
                metricIds.add(metricMap.get(TemplateMetricType.PRACTICAL_AMT.getCode()));
                break;
            default:
                break;
        }
        // Use types with no case, such as EXIST_FUNDS_DIS or TOTAL_FUNDS_GAPS, write an empty
        // array and so clear metrictypes.
        getModel().setValue("metrictypes", metricIds.toArray());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // deleteentry guards preset series rows, and beforereturn is where the return is
        // validated.
        switch (operateKey) {
            case "deleteentry":
                checkPresetData(args);
                break;
            case "beforereturn":
                // 校验页面是否都选了推送系列和维度范围
                boolean success = checkMustInput();
                if (!success) {
                    // Cancelling beforereturn also stops afterDoOperation from chaining
                    // editreturn, so nothing is sent to the parent.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks that every series has a data setting, skipping the best-cash-hold top and low index
     * items. It looks at visible grid rows first, then at cached series that are not shown. Any
     * gap shows one error and returns false.
     */
    private boolean checkMustInput() {
        String componentType = (String) getModel().getValue("componenttype");

        Set<String> notInSet = new HashSet<>();
        notInSet.add(IndexItemEnum.BEST_CASH_HOLD_TOP.getValue());
        notInSet.add(IndexItemEnum.BEST_CASH_HOLD_LOW.getValue());

        // 校验缓存
        // 校验页面的序列维度
        List<ChartSeriesEntryDTO> chartSeriesEntryDTOS = getChartSeriesEntryDTOS();
        // For a shown row, its datasetting_show value is checked, not the cached copy of the same
        // series.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("seriesvalueentry_show");
        boolean checkFail = false;
        for (DynamicObject dynamicObject : entryEntity) {
            String indexItems = dynamicObject.getString("indexitems_show");
            if (notInSet.contains(indexItems)) {
                continue;
            }
            String dataSettingStr = dynamicObject.getString("datasetting_show");
            if (EmptyUtil.isEmpty(dataSettingStr)) {
                checkFail = true;
            }
        }

        Set<Long> viewIdSet = entryEntity.stream().map(i -> i.getLong("entrykey")).collect(Collectors.toSet());
        // Example: visible rows with entry keys {1,2} and a cache holding keys 1, 2 and 3 leave
        // only series 3 to be checked here.
        List<ChartSeriesEntryDTO> otherCacheList = chartSeriesEntryDTOS.stream().filter(i -> !viewIdSet.contains(i.getEntryKey())).collect(Collectors.toList());
        for (ChartSeriesEntryDTO chartSeriesEntryDTO : otherCacheList) {
            if (notInSet.contains(chartSeriesEntryDTO.getIndexItems())) {
                continue;
            }
            String dataSettingStr = chartSeriesEntryDTO.getDataSetting();
            if (EmptyUtil.isEmpty(dataSettingStr)) {
                checkFail = true;
            }
        }

        if (checkFail) {
            String errMsg = ResManager.loadKDString("请先完善“维度范围&统计数据设置”。", "ChartComponentsBasePlugin_04", "tmc-cff-formplugin", new Object[0]);
            getView().showErrorNotification(errMsg);
        }
        return !checkFail;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // beforereturn only triggers editreturn; the real return work happens when editreturn
        // completes.
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "beforereturn":
                getView().invokeOperation("editreturn");
                break;
            case "editreturn":
                boolean seriesSuccess = seriesEntrySerialization();
                // If serialization reports failure, nothing is merged or returned and the form
                // stays open.
                if (!seriesSuccess) {
                    return;
                }
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // 将序列把生成的数据塞回数据包中，以供传递，如果页面不初始化，序列数据会丢失
                transferToDBEntry(dataEntity);
                // Cleared after the merge, so the rows added to the entity do not leave the form
                // marked as modified.
                getModel().setDataChanged(false);
                getView().returnDataToParent(dataEntity);
                break;
            default:
                break;
        }
    }

    /**
     * A single preset row among the selected rows cancels the whole deletion, including the
     * non-preset rows. With no rows selected, nothing is cancelled.
     */
    private void checkPresetData(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = getControl("seriesvalueentry_show");

        boolean cancel = false;

        int[] selectRows = entryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("seriesvalueentry_show", selectRow);
            if (entryRowEntity.getBoolean("preset_show")) {
                cancel = true;
                break;
            }
        }

        if (cancel) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("预置系列不支持删除。", "ChartComponentsBasePlugin_03",
                    "tmc-cff-formplugin", new Object[0]));
        }
    }

    /**
     * Merges the cached series DTOs into seriesvalueentry. A DTO with no entry key is added as a
     * new row. A key that matches a row's db_entrykey overwrites that row, and an unmatched key
     * adds a new row. Existing rows with no DTO are kept, and an empty DTO list leaves the entity
     * unchanged.
     */
    private void transferToDBEntry(DynamicObject dataEntity) {
        List<ChartSeriesEntryDTO> chartSeriesEntryDTOS = getChartSeriesEntryDTOS();
        if (EmptyUtil.isEmpty(chartSeriesEntryDTOS)) {
            return;
        }

        DynamicObjectCollection seriesEntry = dataEntity.getDynamicObjectCollection("seriesvalueentry");

        // If several rows share a db_entrykey, only the first is indexed and can be overwritten.
        Map<Long, DynamicObject> entryMap = seriesEntry.stream().collect(Collectors.toMap(k -> k.getLong("db_entrykey"), Function.identity(), (a, b) -> a));

        for (ChartSeriesEntryDTO dto : chartSeriesEntryDTOS) {
            if (EmptyUtil.isEmpty(dto.getEntryKey())) {
                DynamicObject newRow = seriesEntry.addNew();
                newRow.set("id", dto.getEntryId());
                newRow.set("db_entrykey", dto.getEntryKey());
                newRow.set("indexitems", dto.getIndexItems());
                newRow.set("seriesname", dto.getSeriesName());
                newRow.set("datasetting_tag", dto.getDataSetting());
                newRow.set("ways", dto.getWays());
                newRow.set("datatype", dto.getDataType());
                newRow.set("preset", dto.getPreset());
                newRow.set("calcgap", dto.getCalcGap());
            } else {
                DynamicObject dbData = entryMap.get(dto.getEntryKey());
                if (EmptyUtil.isEmpty(dbData)) {
                    DynamicObject newRow = seriesEntry.addNew();
                    newRow.set("id", dto.getEntryId());
                    newRow.set("db_entrykey", dto.getEntryKey());
                    newRow.set("indexitems", dto.getIndexItems());
                    newRow.set("seriesname", dto.getSeriesName());
                    newRow.set("datasetting_tag", dto.getDataSetting());
                    newRow.set("ways", dto.getWays());
                    newRow.set("datatype", dto.getDataType());
                    newRow.set("preset", dto.getPreset());
                    newRow.set("calcgap", dto.getCalcGap());
                    continue;
                }
                // The row's id is replaced by the DTO's entry id as well, not only its content
                // fields.
                dbData.set("id", dto.getEntryId());
                dbData.set("db_entrykey", dto.getEntryKey());
                dbData.set("indexitems", dto.getIndexItems());
                dbData.set("seriesname", dto.getSeriesName());
                dbData.set("datasetting_tag", dto.getDataSetting());
                dbData.set("ways", dto.getWays());
                dbData.set("datatype", dto.getDataType());
                dbData.set("preset", dto.getPreset());
                dbData.set("calcgap", dto.getCalcGap());
            }
        }
    }

}

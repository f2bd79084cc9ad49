/*
 * Drives a forecast detail form whose entry rows carry forecast amounts per dimension. After data
 * binding it reads the chosen body system and prediction model, hides every dimension column, then
 * shows and relabels only the columns the model flags as multi-object. It also writes a map from
 * custom-dimension control keys to dimensions into the page cache. registerListener reads that
 * cache back to attach lookup filters to those custom fields, so the cache written after binding
 * is what links the two. Edits to amounts and dimension fields flag the row and the form as
 * modified, and the viewdetail operation opens the source bills recorded on the form.
 */
package kd.tmc.cff.formplugin.forecast;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.property.ForecastDetailProp;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ForecastDetailPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key shared by setVisibleByPredictionModel, which writes the serialized map, and
     * registerCustomerControl, which reads it back; both must use the same key.
     */
    private static final String CACHE_CUSTOMER_CONTROL_DIMENSION_MAP = "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP";

    @Override
    public void initialize() {
        super.initialize();
        // Every key in ForecastDetailProp.F7_LIST is cast to BasedataEdit, so that list may only
        // hold base-data fields; each one gets the listener that requires a body system before its
        // lookup opens.
        ForecastDetailProp.F7_LIST.forEach(key ->
                ((BasedataEdit)getControl(key)).addBeforeF7SelectListener(getBeforeF7SelectListener()));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Nothing is attached while the cache entry is empty, that is, until
        // setVisibleByPredictionModel has stored a map.
        registerCustomerControl();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only viewdetail is handled; every other operation key passes through with no extra
        // action.
        switch (operateKey) {
            case "viewdetail":
                showSourceBillList();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Column visibility depends on the bound bodysys and predictionmodel values, so it can
        // only run once binding is done.
        setVisibleByPredictionModel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "forecastamt":
                // 预测金额，要触发合计& 标记改变
                triggerByForecastAmtChanged(e);
                break;
            // These fields only raise the modified flags; unlike forecastamt they never touch the
            // total.
            case "company":
            case "settlement":
            case "custom1":
            case "custom2":
            case "custom3":
            case "opusertype":
            case "opusername":
            case "bankcate":
            case "businesspartner":
            case "contractno":
            case "contractname":
                checkFieldModified(e);
                break;
            default:
                break;
        }

    }

    private void checkFieldModified(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Setting a field back to the value it already holds leaves both flags untouched.
        if(Objects.equals(newValue,oldValue)){
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // The row flag goes on the changed row and datamodified on the form; both go through
        // setValWithoutDataChanged rather than a plain model write.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "modified", Boolean.TRUE,rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "datamodified", Boolean.TRUE);
    }

    /**
     * Adjusts the total by the difference instead of summing all rows again: a row going from 100
     * to 150 adds 50, so a total of 1000 becomes 1050. Unlike checkFieldModified there is no
     * equality check, so the row is flagged even when the difference is zero.
     */
    private void triggerByForecastAmtChanged(PropertyChangedArgs e) {
        // 数据变化集合
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first entry of the change set is read, so the row index and the difference both
        // come from that single entry.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // 新值
        BigDecimal newAmt = (BigDecimal) changeData.getNewValue();
        // 旧值
        BigDecimal oldAmt = (BigDecimal) changeData.getOldValue();
        // 新值-旧值，获取预测金额的变化值
        BigDecimal subtract = newAmt.subtract(oldAmt);

        // 标记改变
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "modified", Boolean.TRUE,rowIndex);

        // 合计金额 + 预测金额的变化值，刷新合计金额
        BigDecimal totalForecastAmt = ((BigDecimal) getModel().getValue("totalforecastamt")).add(subtract);
        // The new total is written the same way as the flags, so it raises no propertyChanged of
        // its own.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "totalforecastamt", totalForecastAmt);

        // 参数已改变
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "datamodified", Boolean.TRUE);
    }

    /**
     * Computes which dimension columns are visible and what they are called, from the system's
     * dimension list and the model's flagged dimensions, and refreshes the page cache that
     * registerCustomerControl depends on.
     */
    private void setVisibleByPredictionModel() {
        DynamicObject system = (DynamicObject) getModel().getValue("bodysys");
        // Without a system or a model the columns keep their designed visibility and the cache is
        // left as it was.
        if (EmptyUtil.isEmpty(system)) {
            return;
        }
        DynamicObject predictionModel = (DynamicObject) getModel().getValue("predictionmodel");
        if (EmptyUtil.isEmpty(predictionModel)) {
            return;
        }
        Object predictionModelId = predictionModel.getPkValue();
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel((Long) predictionModelId);

        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem((Long) system.getPkValue());
        // 获取预测明细分录entryentity对应的控件
        EntryGrid entryGrid = getControl("entryentity");
        // 默认隐藏需要使用的所有维度
        entryGrid.getView().setVisible(Boolean.FALSE, ForecastDetailProp.ENTRY_MAIN_DIM_FIELDS.toArray(new String[0]));
        // 默认全部隐藏,预测模型下的维度需要使用看独立开关的这个维度
        entryGrid.getView().setVisible(Boolean.FALSE, ForecastDetailProp.ENTRY_DETAIL_DIM_FIELDS.toArray(new String[0]));

        // Indexes the system's dimensions by number; Collectors.toMap throws IllegalStateException
        // if two dimensions share a number.
        Map<String, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getNumber, Function.identity()));
        // Maps a custom dimension's id to its sequence, and the sequence picks which of the fixed
        // custom columns shows that dimension.
        Map<Long, Integer> customDimSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(fundPlanSystem.getId());
        // Reached after the columns are hidden, so a model with no dimensions leaves every
        // dimension column hidden and does not rewrite the cache.
        if(EmptyUtil.isEmpty(predictionModelDTO.getPredictionDimList())){
            return;
        }
        Map<String , Dimension> customControlDimensionMap = new HashMap<>(3);
        // Only dimensions whose getCheckMultiObj is true get a visible column.
        List<PredictionModelDTO.PredictionDim> predictionDimList = predictionModelDTO.getPredictionDimList().stream()
                .filter(PredictionModelDTO.PredictionDim::getCheckMultiObj)
                .collect(Collectors.toList());
        for (PredictionModelDTO.PredictionDim predictionDim : predictionDimList) {
            Dimension dimension = dimensionMap.get(predictionDim.getNumber());
            // Model dimensions that the system does not define are skipped.
            if(EmptyUtil.isEmpty(dimension)){
                continue;
            }
            String prop;
            // A custom dimension takes the column chosen by its sequence, is recorded for the
            // cache, and gives that column its own name as caption and display name.
            if (dimension.getDimType() == DimensionType.CUSTOM) {
                Integer seq = customDimSeqMap.get(dimension.getId());
                prop = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq);
                customControlDimensionMap.put(prop, dimension);
                FieldEdit fieldEdit = (FieldEdit) entryGrid.getView().getControl(prop);
                fieldEdit.setCaption(new LocaleString(dimension.getCffName()));
                fieldEdit.setDisplayName(new LocaleString(dimension.getCffName()));
            } else {
                // A non-custom dimension with a detail type maps by its own number; otherwise it
                // maps by its type's number, so dimensions of the same type share one column.
                if(dimension.getDetailDimType() != null){
                    prop = ForecastDetailProp.ENTRY_MAPPING_MAP.get(dimension.getNumber());
                }else{
                    prop = ForecastDetailProp.ENTRY_MAPPING_MAP.get(dimension.getDimType().getNumber());
                }
            }
            // Detail-typed dimensions are relabeled too, but only when the mapped control exists
            // on the grid.
            if(dimension.getDetailDimType() != null){
                FieldEdit fieldEdit = (FieldEdit) entryGrid.getView().getControl(prop);
                if(EmptyUtil.isNoEmpty(fieldEdit)){
                    fieldEdit.setCaption(new LocaleString(dimension.getCffName()));
                    fieldEdit.setDisplayName(new LocaleString(dimension.getCffName()));
                }
            }
            entryGrid.getView().setVisible(Boolean.TRUE, prop);
        }
        // 自定义维度控件标识 -> 维度
        getView().getPageCache().put(CACHE_CUSTOMER_CONTROL_DIMENSION_MAP,
                CffSerializeUtil.serialize(customControlDimensionMap));
    }

    /**
     * Builds the listener shared by the F7_LIST fields. It cancels the lookup with a tip when no
     * body system is set. It limits company and settlement to members of the current system with
     * the matching dimension type, and gives other keys an empty filter result.
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();

                // 所属主体，组织，结算方式必须先选体系
                if (!checkBeforeBuildF7Filter()) {
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                // Non-empty here because checkBeforeBuildF7Filter has just returned true.
                DynamicObject system = (DynamicObject) getModel().getValue("bodysys");
                switch (key) {
                    case "company":
                        return qFilterResultBuilder()
                                .qFilter(new QFilter("bodysystem", "=", system.getPkValue())
                                        .and("dimtype", "=", DimensionType.COMPANY.getNumber()))// 组织
                                .build();
                    case "settlement":
                        return qFilterResultBuilder()
                                .qFilter(new QFilter("bodysystem", "=", system.getPkValue())
                                        .and("dimtype", "=", DimensionType.SETTLEMENT_TYPE.getNumber()))// 结算方式
                                .build();
                    default:
                        break;
                }
                return qFilterResultBuilder().build();
            }
        };
    }

    /**
     * Returns false and shows a tip when bodysys is empty; callers cancel the lookup on false.
     */
    private boolean checkBeforeBuildF7Filter() {
        DynamicObject system = (DynamicObject) getModel().getValue("bodysys");
        if (EmptyUtil.isEmpty(system)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "ForecastDetailPlugin_0",
                    "tmc-cff-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Rebuilds the lookup filters for custom-dimension fields from the cached map, since listeners
     * have to be attached again on each registerListener call.
     */
    private void registerCustomerControl() {
        String customJson = getView().getPageCache().get(CACHE_CUSTOMER_CONTROL_DIMENSION_MAP);
        if (EmptyUtil.isEmpty(customJson)) {
            return;
        }
        // 自定义维度控件标识 -> 维度
        Map<String, Dimension> customControlDimensionMap = (Map) CffSerializeUtil.deserialize(customJson, Map.class);
        if (customControlDimensionMap == null) {
            return;
        }
        // Read once here and captured by every lambda below, so the filter uses the system bound
        // when the listener was registered.
        DynamicObject bodySystem = (DynamicObject) getModel().getValue("bodysys");
        for (Map.Entry<String,Dimension> entry : customControlDimensionMap.entrySet()) {
            String controlName = entry.getKey();
            Dimension dimension = entry.getValue();
            BasedataEdit baseDataEdit = (BasedataEdit)getControl(controlName);
            // Replaces the list filter with one that keeps only enabled members of this entry's
            // dimension within the captured system.
            baseDataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter)item.getFormShowParameter();
                QFilter qFilter = new QFilter("dimension","=",dimension.getId()).and(
                        "bodysystem", "=", bodySystem.getPkValue()).and(
                        "enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
    }


    /**
     * 查看明细，打开来源单据列表或单据
     */
    private void showSourceBillList() {
        // billids_tag holds comma-separated ids, and empty pieces become 0: "12,,34" yields [12,
        // 0, 34].
        String idStr = (String) getModel().getValue("billids_tag");
        String[] planReportBillIdsStr = idStr.split(",");
        List<Long> reportPlanIds = Stream.of(planReportBillIdsStr).map(
                        stringId -> EmptyUtil.isEmpty(stringId)?0L:Long.parseLong(stringId))
                .collect(Collectors.toList());
        if(EmptyUtil.isEmpty(reportPlanIds)){
            return;
        }
        //默认为收支规划汇总
        String sourceBillFormId = "cff_inoutcollect";
        // When a source bill is set, its number is used as the form id and replaces the default
        // form.
        DynamicObject sourceBill = (DynamicObject) getModel().getValue("sourcebill");
        if(null != sourceBill){
            sourceBillFormId = sourceBill.getString("number");
        }
        // Several ids open a read-only list filtered to those ids with its OK button hidden; a
        // single id opens that bill in view mode in a new main tab.
        if(reportPlanIds.size() > 1){
            ListShowParameter createShowListForm = ShowFormHelper.createShowListForm(sourceBillFormId, false, 0, false);
            createShowListForm.getListFilterParameter().setFilter(new QFilter("id", "in", reportPlanIds));
            createShowListForm.setCustomParam("viewtype", "f7");
            createShowListForm.setCustomParam("pageType", "view");
            createShowListForm.setCustomParam("param_from_link_search_child", true);
            createShowListForm.setCustomParam("okBtnVisible", false);
            getView().showForm(createShowListForm);
        }else{
            Long id = reportPlanIds.get(0);
            if(EmptyUtil.isNoEmpty(id)){
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(id);
                billShowParameter.setFormId(sourceBillFormId);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(billShowParameter);
            }
        }
    }


}

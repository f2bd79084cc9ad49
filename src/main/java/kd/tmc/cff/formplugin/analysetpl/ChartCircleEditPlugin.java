/*
 * Drives the circle chart editor form, whose series rows live in the entry
 * "seriesvalueentry_show". A new record loads stored circle chart rows, or, for the
 * EXIST_FUNDS_DIS use type, four preset index item rows with default filters. Binding reloads the
 * rows and then locks the index item of preset rows. Clicking "datasetting_show" opens a condition
 * dialog seeded from the current row's stored expression. The close callback with the same action
 * id writes the result back as display text plus a JSON tag, and changing "leftseriesdim" clears
 * both fields on every row.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.StringHolderUtil;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ChartCircleEditPlugin extends ChartComponentsBase {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key registered here is the one click() switches on, so the two must stay equal.
        this.addClickListeners( "datasetting_show");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initSeriesEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows must be loaded before setPresetEnable runs, because it reads preset_show from the
        // rows this call produces.
        transferToSeriesShowEntryByDataType(ComponentTypeEnum.CIRCLE_CHART.getValue());
        setPresetEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        final String name = property.getName();
        // Only the first entry of the change set is read.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name){
            case "leftseriesdim":
                // Re-selecting the same dimension leaves row settings untouched; only a real
                // change clears them.
                if (!Objects.equals(newValue, oldValue)){
                    int index = 0;
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("seriesvalueentry_show");
                    // The loop variable is unused; index walks 0 to size-1 so every row loses both
                    // its display text and its JSON tag, keeping the pair consistent.
                    for (DynamicObject dynamicObject : entryEntity) {
                        this.getModel().setValue("datasetting_show", null, index);
                        this.getModel().setValue( "datasettingtag_show", null, index);
                        index++;
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctr = (Control)evt.getSource();
        String key = ctr.getKey();
        switch (key){
            case "datasetting_show":
                dataSettingModalShow();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        switch (actionId){
            case "datasetting_show":
                seriesSettingCallBack(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 资金报表使用场景
     * 预设数据指标项预设数据设置不能更改
     */
    private void setPresetEnable() {
        UseTypeEnum useType = super.getUseType();
        // Locking applies only to this use type; row i of the entry maps to view row i of
        // indexitems_show.
        if (useType == UseTypeEnum.EXIST_FUNDS_DIS){
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                final boolean preset = dynamicObject.getBoolean("preset_show");
                if (preset){
                    this.getView().setEnable(false,i, "indexitems_show");
                }
            }
        }
    }

    /**
     * 数据设置 CallBack 事件处理
     * @param evt
     */
    private void seriesSettingCallBack(ClosedCallBackEvent evt) {
        // An empty return leaves the row unchanged.
        if (EmptyUtil.isEmpty(evt.getReturnData())){
            return;
        }
        final IDataModel model = this.getView().getModel();
        // The result goes to the entry's current row, the same row dataSettingModalShow read the
        // expression from.
        final int currentRowIndex = model.getEntryCurrentRowIndex("seriesvalueentry_show");
        String condition = Optional.ofNullable(evt.getReturnData()).map(Objects::toString).orElse(null);
        if (StringUtils.isBlank(condition)){
            // A blank result writes the row's existing text back onto itself, so the stored
            // setting is kept.
            model.setValue("datasetting_show", model.getValue("datasetting_show",currentRowIndex), currentRowIndex);
        }else{
            CRCondition filterObj = SerializationUtils.fromJsonString(condition, CRCondition.class);
            String desp = "";
            // The trim is only used for the emptiness test; the untrimmed text is what gets
            // stored.
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())){
                desp = filterObj.getExprTran();
            }
            // Only the display text is capped, e.g. a 1500-character description keeps its first
            // 1024 characters, while the full condition stays in the DTO express.
            if (desp.length() > 1024) {
                desp = desp.substring(0, 1024);
            }
            ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
            dimInfoDTO.setExpress(condition);
            dimInfoDTO.setExpressText(desp);
            model.setValue("datasetting_show", desp, currentRowIndex);
            // The tag carries both the raw condition JSON and its text; dataSettingModalShow later
            // deserializes it to reseed the dialog.
            model.setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfoDTO),currentRowIndex);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Added rows get defaults only where the property exists and is empty: CUSTOM index item,
        // circle chart data type and a fresh global id as entrykey.
        for (RowDataEntity row : rowDataEntities) {
            final DynamicObject obj = row.getDataEntity();
            if (obj.containsProperty("indexitems_show") && EmptyUtil.isEmpty(obj.get("indexitems_show"))){
                obj.set("indexitems_show", IndexItemEnum.CUSTOM.getValue());
            }
            if (obj.containsProperty("datatype_show") && EmptyUtil.isEmpty(obj.get("datatype_show"))){
                obj.set("datatype_show", ComponentTypeEnum.CIRCLE_CHART.getValue());
            }
            if (obj.containsProperty("entrykey") && EmptyUtil.isEmpty(obj.getLong("entrykey"))){
                obj.set("entrykey", DB.genGlobalLongId());
            }
        }
        // The values were set on the row objects directly rather than through the model, so the
        // entry view is refreshed to show them.
        getView().updateView("seriesvalueentry_show");
    }

    /**
     *  增加数据如果是默认指标项数据，需要默认填充默认指标数据
     */
    private void  initSeriesEntry(){
        String type = ComponentTypeEnum.CIRCLE_CHART.getValue();
        // Stored rows for this chart type win; presets are created only when none exist.
        if (hasDbData(type)){
            transferToSeriesShowEntryByDataType(type);
            return;
        }
        // The show entry is emptied first so presets are not appended to leftover rows.
        clearShowEntry();

        UseTypeEnum useType = super.getUseType();

        // 按资金报表使用场景，加载不同的分析指标
        if (useType == UseTypeEnum.EXIST_FUNDS_DIS){

            // EnumSet iterates in the enum's declaration order, not the order written here, so the
            // preset rows follow that order.
            EnumSet<IndexItemEnum> enums = EnumSet.of(
                    IndexItemEnum.CURRENT_DEPOSIT,
                    IndexItemEnum.FINANCE_DEPOSIT,
                    IndexItemEnum.INVENTORY_NOTES,
                    IndexItemEnum.OTHER_FUNDS);

            // The returned array holds the indices of the new rows; index advances in step with
            // the enum loop to pick each one.
            int[] newRowIndexes = this.getModel().batchCreateNewEntryRow("seriesvalueentry_show", enums.size());
            int index = 0;
            Map<String, Pair<String, String>> defaultFilterMap = getDefaultFilterJson();
            for (IndexItemEnum anEnum : enums) {
                int row = newRowIndexes[index];
                this.getModel().setValue("entrykey", DB.genGlobalLongId(), row);
                this.getModel().setValue("indexitems_show", anEnum.getValue(), row);
                this.getModel().setValue("seriesname_show", anEnum.getName(), row);
                this.getModel().setValue("datatype_show", type, row);
                this.getModel().setValue("preset_show", true, row);
                // Left of the pair is the stored tag JSON, right the localized display text; an
                // item without an entry keeps empty settings.
                Pair<String, String> filterPair = defaultFilterMap.get(anEnum.getValue());
                if (EmptyUtil.isNoEmpty(filterPair)) {
                    this.getModel().setValue( "datasettingtag_show", filterPair.getLeft(), row);
                    this.getModel().setValue("datasetting_show", filterPair.getRight(), row);
                }
                index++;
            }
        }
    }

    /**
     * Builds the default filters for the four preset index items, keyed by index item value, each
     * pairing a held JSON string with a localized description of the source business documents it
     * selects.
     */
    private Map<String, Pair<String, String>> getDefaultFilterJson() {
        Map<String, Pair<String, String>> filterMap = new HashMap<>();
        filterMap.put(
                IndexItemEnum.CURRENT_DEPOSIT.getValue(),
                Pair.of(StringHolderUtil.getString("DEFAULT_FILTER_CURRENT_DEPOSIT"),
                        ResManager.loadKDString("来源业务单据.名称 在……中 ('银行账户','银行日记账')", "ChartCircleEditPlugin_0", "tmc-cff-formplugin")));
        filterMap.put(
                IndexItemEnum.FINANCE_DEPOSIT.getValue(),
                Pair.of(StringHolderUtil.getString("DEFAULT_FILTER_FINANCE_DEPOSIT"),
                        ResManager.loadKDString("来源业务单据.名称 在……中 ('定期存款处理','理财申购','通知存款处理')", "ChartCircleEditPlugin_1", "tmc-cff-formplugin")));
        filterMap.put(
                IndexItemEnum.INVENTORY_NOTES.getValue(),
                Pair.of(StringHolderUtil.getString("DEFAULT_FILTER_INVENTORY_NOTES"),
                        ResManager.loadKDString("来源业务单据.名称 在……中 ('应收票据')", "ChartCircleEditPlugin_2", "tmc-cff-formplugin")));
        filterMap.put(
                IndexItemEnum.OTHER_FUNDS.getValue(),
                Pair.of(StringHolderUtil.getString("DEFAULT_FILTER_OTHER_FUNDS"),
                        ResManager.loadKDString("来源业务单据.名称 在……中 ('放款处理','受限资金管理')", "ChartCircleEditPlugin_3", "tmc-cff-formplugin")));
        return filterMap;
    }


    /**
     * 数据设置点击事件处理
     */
    private void dataSettingModalShow() {

        // Without a current row there is nothing to edit, so the dialog is not opened.
        final int currentRowIndex = this.getModel().getEntryCurrentRowIndex("seriesvalueentry_show");
        final DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("seriesvalueentry_show", currentRowIndex);
        if (EmptyUtil.isEmpty(entryRowEntity)){
            return;
        }

        // 构造条件
        String conditionJson = "";
        final String dataSettingJson = entryRowEntity.getString("datasettingtag_show");
        if (EmptyUtil.isNoEmpty(dataSettingJson)) {
            ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(dataSettingJson, ChartSeriesEntryDimInfoDTO.class);
            if (EmptyUtil.isNoEmpty(dimInfoDTO)) {
                conditionJson = dimInfoDTO.getExpress();
            }
        }
        // The same entity number is passed twice, and the action id "datasetting_show" routes the
        // result back through closedCallBack to seriesSettingCallBack.
        final String number = "cff_stockbalance";
        showCondition(conditionJson,number,number,"datasetting_show");

    }


}

/*
 * Edit-form logic for a combined column-and-line chart template. A single visible entry,
 * seriesvalueentry_show, holds the series rows of whichever chart tab is selected. Rows come from
 * stored data when hasDbData finds any for that chart type; otherwise preset rows are created
 * according to the template's use type. Switching tabs first runs the inherited
 * seriesEntrySerialization on the rows being left, then refills the entry for the new tab. A row's
 * data-setting click opens a dialog limited to the current tab's series dimension, and its close
 * callback writes the chosen expression back into the current row. Most steps save and restore the
 * model's dataChanged flag, so rows the code fills in on its own do not mark the form as edited.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventObject;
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
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.ChartTypeEnum;
import kd.tmc.cff.common.enums.FlowEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ChartCombinaEditPlugin extends ChartComponentsBase implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The tab-select listener on tabap is what makes tabSelected run; without it, switching
        // tabs would leave the previous chart's rows in the shared entry.
        super.registerListener(e);
        this.addClickListeners("datasetting_show");
        Tab dimTab = this.getControl("tabap");
        dimTab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Column-chart rows are filled only when a use type is already known, because the presets
        // chosen in updateSeriesEntryByColChart depend on it.
        super.afterCreateNewData(e);
        if(EmptyUtil.isNoEmpty(this.getUseType())){
            updateSeriesEntryByColChart();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The inherited initSeriesDim runs before binding, so the series dimension fields are
        // ready before the entry is shown.
        initSeriesDim();
    }

    /**
     * After the base binding, the column chart's stored rows are loaded into the visible entry and
     * the changed flag is then cleared, so loading alone does not count as an edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 将柱形图的序列数据带入序列展示
        transferToSeriesShowEntryByDataType(ChartTypeEnum.COL_CHART.getValue());
        // 标记单据状态未变更
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();// 获取对应字段的名称
        // Only the first change-set entry is read, so the old and new values are those of one
        // changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            /**
             * 序列维度
             */
            case "leftseriesdim":
            case "rightseriesdim":
                // These index items are handed to the inherited seriesDimCheck together with the
                // field name and its new and old values.
                EnumSet<IndexItemEnum> enums = EnumSet.of(IndexItemEnum.CUSTOM,
                        IndexItemEnum.INVEST, IndexItemEnum.DEBT, IndexItemEnum.CUR_PERIOD_WRONG);
                seriesDimCheck(name, newValue, oldValue, enums);

                // 流动性缺口时，左右一致
                UseTypeEnum useType = this.getUseType();
                if (useType == UseTypeEnum.LIQUIDITY_GAP_ANALYSE) {
                    // The value is read back from the model instead of using newValue, so what
                    // gets mirrored is whatever the field holds after seriesDimCheck. It is copied
                    // only when it differs from oldValue.
                    Object value = this.getModel().getValue(name);
                    if (!Objects.equals(value, oldValue)) {
                        // The target is the other side's dimension, so an edit to either side is
                        // copied to the opposite one. Writing without a property-change event keeps
                        // this method from being re-entered for the copy.
                        String target = "leftseriesdim".equals(name) ? "rightseriesdim" : "leftseriesdim";
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), target, value);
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
        Control ctr = (Control) evt.getSource();
        // Only the datasetting_show field reacts to a click; other keys fall through.
        String key = ctr.getKey();
        switch (key) {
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
        // The action id selects how the dialog's return data is parsed: a JSON DTO string for the
        // multi-series dialog, or a map for the one-series dialog.
        String actionId = evt.getActionId();
        switch (actionId) {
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
     * Empty return data means the dialog closed without a result, and the row is left unchanged.
     * Otherwise the JSON is parsed only for its display text, and the raw JSON is stored in the
     * tag field as received.
     */
    private void moreSeriesSetting(ClosedCallBackEvent evt) {
        if (EmptyUtil.isEmpty(evt.getReturnData())) {
            return;
        }
        // The target row is the entry's current row when the dialog closes, so it is the row whose
        // setting was clicked as long as the focus has not moved.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("seriesvalueentry_show");

        ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(evt.getReturnData().toString(), ChartSeriesEntryDimInfoDTO.class);
        getModel().setValue("datasetting_show", dimInfoDTO.getExpressText(), currentRowIndex);
        getModel().setValue("datasettingtag_show", evt.getReturnData().toString(), currentRowIndex);
    }

    private void oneSeriesSetting(ClosedCallBackEvent evt) {
        if (EmptyUtil.isEmpty(evt.getReturnData())) {
            return;
        }
        // The one-series dialog returns a map whose expression and expressiondesc keys feed a new
        // DTO; either key may be absent and then gives null.
        Map<String, String> resultMap = (Map<String, String>) evt.getReturnData();
        String expression = resultMap.get("expression");
        String expressionDesc = resultMap.get("expressiondesc");
        if (EmptyUtil.isNoEmpty(expressionDesc)) {
            // Square brackets are stripped from the description, so "[A]+[B]" is shown as "A+B".
            // The first pattern escapes the bracket for the regex, and a lone closing bracket is
            // taken literally.
            expressionDesc = expressionDesc.replaceAll("\\[", "").replaceAll("]", "");
        }
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("seriesvalueentry_show");

        ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
        dimInfoDTO.setExpress(expression);
        dimInfoDTO.setExpressText(expressionDesc);

        getModel().setValue("datasetting_show", expressionDesc, currentRowIndex);
        // The tag field keeps the serialized DTO with both the expression and the cleaned text,
        // while the visible field shows only the text.
        getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfoDTO), currentRowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The flag is saved before defaults are written into the new rows and restored at the end,
        // so adding a row is not marked as an edit by these defaults.
        boolean dataChanged = this.getModel().getDataChanged();
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();

        // 值的初始化
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity row : rowDataEntities) {
            DynamicObject obj = row.getDataEntity();
            // 指标项目
            if (obj.containsProperty("indexitems_show") && EmptyUtil.isEmpty(obj.get("indexitems_show"))) {
                obj.set("indexitems_show", IndexItemEnum.CUSTOM.getValue());
            }
            // 序列类型，默认为当前页签
            if (obj.containsProperty("datatype_show") && EmptyUtil.isEmpty(obj.get("datatype_show"))) {
                // New rows are assigned to the chart of the selected tab. Upper-casing the tab key
                // gives the form that tabSelected also uses to look up ChartTypeEnum.
                obj.set("datatype_show", currentTab.toUpperCase());
            }
            // 数据key，长整型
            if (obj.containsProperty("entrykey") && EmptyUtil.isEmpty(obj.getLong("entrykey"))) {
                // Each row gets a globally unique long key when it has none, so rows can be told
                // apart after serialization.
                obj.set("entrykey", DB.genGlobalLongId());
            }
        }
        this.getModel().setDataChanged(dataChanged);
        this.getView().updateView("seriesvalueentry_show");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The tab key is upper-cased to find the chart type enum that tabSelected switches on.
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getEnum(tabKey.toUpperCase());
        // 切换图表时，先序列化当前的展示数据
        boolean seriesSuccess = seriesEntrySerialization();
        // If serializing the shown rows fails, the switch stops here and the entry keeps its rows,
        // so unsaved rows are not overwritten.
        if (!seriesSuccess) {
            return;
        }
        // Only column and line tabs refill the entry; any other chart type just refreshes the
        // view.
        if (chartTypeEnum.isColChart()) {
            updateSeriesEntryByColChart();
        } else if (chartTypeEnum.isLineChart()) {
            updateSeriesEntryByLineChart();
        }
        this.getView().updateView("seriesvalueentry_show");
    }

    /**
     * 如果数据库中的折线图有数据，就展示对应的数据；
     * 否则清空展示并预设折线图的默认数据
     */
    private void updateSeriesEntryByLineChart() {
        String type = ChartTypeEnum.LINE_CHART.getValue();
        //没有数据时要把页面的数据清空
        if (hasDbData(type)) {
            transferToSeriesShowEntryByDataType(type);
            return;
        }
        // 清空序列与图表
        clearShowEntry();
        // 预设折线图的默认数据
        initLineChartData();
    }

    /**
     * Appends one preset row for the line chart without clearing the entry first, so callers
     * either clear it beforehand or check that no line rows exist. Revenue analysis gets a
     * net-inflow row on the balance flow, liquidity gap analysis gets a current-period-gap row
     * with no flow set, and other use types get no row.
     */
    private void initLineChartData() {
        // 默认给指标数值预设一些条目
        boolean dataChanged = this.getModel().getDataChanged();
        UseTypeEnum useType = this.getUseType();
        if (useType == UseTypeEnum.REVENUE_ANALYSE) {
            int row = this.getModel().createNewEntryRow("seriesvalueentry_show");
            this.getModel().setValue("entrykey", DB.genGlobalLongId(), row);
            this.getModel().setValue("indexitems_show", IndexItemEnum.NET_INFLOW.getValue(), row);
            this.getModel().setValue("seriesname_show", IndexItemEnum.NET_INFLOW.getName(), row);
            String name = ResManager.loadKDString("流入-流出", "ChartCombinaEditPlugin_3", "tmc-cff-formplugin", new Object[0]);
            this.getModel().setValue("datasetting_show", name, row);

            // The preset tag DTO carries only the display text and no expression.
            ChartSeriesEntryDimInfoDTO dimInfo = new ChartSeriesEntryDimInfoDTO();
            dimInfo.setExpressText(name);
            this.getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfo), row);

            this.getModel().setValue("ways_show", FlowEnum.BALANCE.getValue(), row);
            // 默认数据所属的图表
            this.getModel().setValue("datatype_show", ChartTypeEnum.LINE_CHART.getValue(), row);
            // 预置数据
            this.getModel().setValue("preset_show", true, row);
        }
        if (useType == UseTypeEnum.LIQUIDITY_GAP_ANALYSE) {
            int row = this.getModel().createNewEntryRow("seriesvalueentry_show");
            this.getModel().setValue("entrykey", DB.genGlobalLongId(), row);
            this.getModel().setValue("indexitems_show", IndexItemEnum.CUR_PERIOD_WRONG.getValue(), row);
            this.getModel().setValue("seriesname_show", IndexItemEnum.CUR_PERIOD_WRONG.getName(), row);
            String name = ResManager.loadKDString("（债务到期-投资理财到期）/债务到期*100%", "ChartCombinaEditPlugin_6",
                    "tmc-cff-formplugin", new Object[0]);
            this.getModel().setValue("datasetting_show", name, row);

            ChartSeriesEntryDimInfoDTO dimInfo = new ChartSeriesEntryDimInfoDTO();
            dimInfo.setExpressText(name);
            this.getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfo), row);
            // 默认数据所属的图表
            this.getModel().setValue("datatype_show", ChartTypeEnum.LINE_CHART.getValue(), row);
            // 预置数据
            this.getModel().setValue("preset_show", true, row);
        }
        // The changed flag from before the presets is restored, so the preset rows alone do not
        // prompt a save.
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 如果数据库中的柱形图有数据，就展示对应的数据；
     * 否则清空展示并预设柱形图的默认数据
     */
    private void updateSeriesEntryByColChart() {

        String type = ChartTypeEnum.COL_CHART.getValue();
        //没有数据时要把页面的数据清空
        if (hasDbData(type)) {
            transferToSeriesShowEntryByDataType(type);
            return;
        }
        // 清空序列与图表
        clearShowEntry();
        // The flag is captured after clearShowEntry, so only the preset rows created below are
        // kept out of it.
        boolean dataChanged = this.getModel().getDataChanged();

        // 默认给指标数值预设一些条目
        UseTypeEnum useType = this.getUseType();
        if (useType == UseTypeEnum.REVENUE_ANALYSE) {
            // 流入流出 两个柱形图
            int[] newRowIndexes = this.getModel().batchCreateNewEntryRow("seriesvalueentry_show", 2);
            int index = 0;
            EnumSet<IndexItemEnum> enums = EnumSet.of(IndexItemEnum.INFLOW, IndexItemEnum.OUTFLOW);
            for (IndexItemEnum anEnum : enums) {
                int row = newRowIndexes[index];
                this.getModel().setValue("entrykey", DB.genGlobalLongId(), row);
                this.getModel().setValue("indexitems_show", anEnum.getValue(), row);
                this.getModel().setValue("seriesname_show", anEnum.getName(), row);

                String name = ResManager.loadKDString("每期流入合计", "ChartCombinaEditPlugin_1", "tmc-cff-formplugin", new Object[0]);
                this.getModel().setValue("datasetting_show", name, row);
                // One DTO is reused for the row; for the outflow row its text is replaced and
                // serialized again, so that row's tag ends up with the outflow total label.
                ChartSeriesEntryDimInfoDTO dimInfo = new ChartSeriesEntryDimInfoDTO();
                dimInfo.setExpressText(name);
                this.getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfo), row);
                FlowEnum flowEnum = FlowEnum.INFLOW;

                // 第二行数据切换成流出数据
                if (anEnum == IndexItemEnum.OUTFLOW) {
                    flowEnum = FlowEnum.OUTFLOW;

                    String totalName = ResManager.loadKDString("每期流出合计", "ChartCombinaEditPlugin_2", "tmc-cff-formplugin", new Object[0]);
                    this.getModel().setValue("datasetting_show", totalName, row);
                    dimInfo.setExpressText(totalName);
                    this.getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfo), row);
                }
                this.getModel().setValue("ways_show", flowEnum.getValue(), row);
                // 默认数据所属的图表
                this.getModel().setValue("datatype_show", ChartTypeEnum.COL_CHART.getValue(), row);
                // 预置数据
                this.getModel().setValue("preset_show", true, row);
                index++;
            }
        }

        if (useType == UseTypeEnum.LIQUIDITY_GAP_ANALYSE) {
            // 债务到期/投资理财到期 两个柱形图
            int[] newRowIndexes = this.getModel().batchCreateNewEntryRow("seriesvalueentry_show", 2);
            int index = 0;
            EnumSet<IndexItemEnum> enums = EnumSet.of(IndexItemEnum.INVEST, IndexItemEnum.DEBT);
            for (IndexItemEnum anEnum : enums) {
                int row = newRowIndexes[index];
                this.getModel().setValue("entrykey", DB.genGlobalLongId(), row);
                this.getModel().setValue("indexitems_show", anEnum.getValue(), row);
                this.getModel().setValue("seriesname_show", anEnum.getName(), row);

                // 默认数据所属的图表
                this.getModel().setValue("datatype_show", ChartTypeEnum.COL_CHART.getValue(), row);
                // 预置数据
                this.getModel().setValue("preset_show", true, row);
                index++;
            }
        }

        this.getModel().setDataChanged(dataChanged);

    }


    /**
     * 指定维度序列成员
     */
    private void dataSettingModalShow() {
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.getEnum(currentTab.toUpperCase());
        List<String> numberList = null;
        if(chartTypeEnum.isColChart()){
            Object seriesDim = this.getModel().getValue("leftseriesdim");
            if(EmptyUtil.isNoEmpty(seriesDim)){
                numberList = Arrays.stream(seriesDim.toString().split(",")).filter(EmptyUtil::isNoEmpty)
                        .collect(Collectors.toList());
            }
        }
        if(chartTypeEnum.isLineChart()){
            Object seriesDim = this.getModel().getValue("rightseriesdim");
            if(EmptyUtil.isNoEmpty(seriesDim)){
                numberList = Arrays.stream(seriesDim.toString().split(",")).filter(EmptyUtil::isNoEmpty)
                        .collect(Collectors.toList());
            }
        }

        if(EmptyUtil.isEmpty(numberList)){
            return;
        }

        if(this.getUseType() == UseTypeEnum.LIQUIDITY_GAP_ANALYSE){
            // 流动性缺口分析时，科目成员限定为已启用的流入、流出科目
            List<String> flows = new ArrayList<>(2);
            flows.add(FlowEnum.INFLOW.getValue());
            flows.add(FlowEnum.OUTFLOW.getValue());
            // Collects the primary keys of enabled subject members of the template's body system
            // whose flow is inflow or outflow. The list is put on this form's show parameter as
            // subjectIdRange before the dialog is opened.
            List<Object> subjectIds = QueryServiceHelper.queryPrimaryKeys("cff_member",
                    new QFilter[]{new QFilter("bodysystem", "=", getBodySysId()),
                            new QFilter("dimtype", "=", CffDimensionEnum.SUBJECT.getNumber()),
                            new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()),
                            new QFilter("flow", "in", flows)}, null, -1);
            this.getView().getFormShowParameter().setCustomParam("subjectIdRange", subjectIds);

        }


        // The member list decides which dialog the inherited method opens, and that choice
        // determines which callback later handles its result.
        dataSettingModalShowBySeriesCount(numberList);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "editreturn" :

                // 库中和展示中都没有折线图数据时，预设折线图数据
                if(!hasDbData(ChartTypeEnum.LINE_CHART.getValue())){
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
                    if(EmptyUtil.isEmpty(entryEntity)){
                       initLineChartData();
                    }else {
                        // A row counts as a line row only when its datatype_show equals the line
                        // chart value exactly.
                        boolean noneMatch = entryEntity.stream().noneMatch(i -> EmptyUtil.equals(i.getString("datatype_show"),
                                ChartTypeEnum.LINE_CHART.getValue()));
                        if(noneMatch){
                            initLineChartData();
                        }
                    }

                }


                break;
            default:
                break;
        }
    }
}

/*
 * Edits a business-metric chart component. It fills the main-dimension combo from the body
 * system's dimensions, seeds series rows and default data settings for the selected use type,
 * opens a data-setting modal from either data-setting button, and writes the modal's result back
 * into the model. Each data setting is kept twice: as a ChartSeriesEntryDimInfoDTO serialized to
 * JSON in a hidden tag field, and as display text beside it. For the funds-gap use type, loading,
 * toggling cashflow or changing a data setting rebuilds the "bizmetricexpresstext_show" text from
 * localized outflow and inflow labels, the stored expression and an optional cash-holding lower
 * bound. The action ids given to each CloseCallBack must match the ones handled in closedCallBack.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.ComponentTypeEnum;
import kd.tmc.cff.common.enums.FormulaSymbolEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.PeriodValEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.utils.MatchRuleUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 图表业务项编辑页面
 */
public class ChartBizItemsEditPlugin extends ChartComponentsBase {


    /**
     * Both button keys reach the same branch in click, so the head button and the per-row button
     * share one modal-opening path.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 数据设置按钮
        this.addClickListeners("datasetting_head_show", "datasetting_show");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The defaults applied here are applied again in beforeBindData, after the series rows
        // exist.
        super.afterCreateNewData(e);
        // 初始化默认值设置
        this.initDefaultSetting();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The order matters. initMainDim fills the combo and may default maindim. initSeriesEntry
        // creates the funds-gap rows. initDefaultSetting then reads maindim and those rows to
        // build the expression text.
        super.beforeBindData(e);
        // 初始化维度
        this.initMainDim();
        // 初始化基础数据
        this.initSeriesEntry();
        // 初始化默认值设置
        this.initDefaultSetting();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is read, so for a multi-row change the old and
        // new values come from the first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            case "maindim":
                // 维度发生变更，需要校验当前数值字段数据设置
                EnumSet<IndexItemEnum> enums = EnumSet.of(IndexItemEnum.TOTAL_FUNDS);
                // checkSuccess is the negation of seriesDimCheck's result. The head data setting
                // is cleared only when seriesDimCheck returns false.
                boolean checkSuccess = !this.seriesDimCheck(name, newValue, oldValue, enums);
                // The tag, its display text and the funds-gap expression text are cleared
                // together, so no stale expression is left over from the previous dimension
                // choice.
                if (checkSuccess) {
                    // 清空所有数据设置
                    this.getModel().setValue("datasetting_head_tag", null);
                    this.getModel().setValue("datasetting_head_show", null);
                    this.getModel().setValue("bizmetricexpresstext_show", null);
                }
                break;
            // The key is spelled "datasouce" here, matching the field name read in
            // dataSettingModalShow.
            case "datasouce":
                // 数据源变更
                UseTypeEnum useType = this.getUseType();
                // Only the custom use type needs the metric value field combo rebuilt from the
                // newly chosen data source.
                if (UseTypeEnum.CUSTOM == useType) {
                    // 若是自定义，需要初始化
                    DynamicObjectCollection dataSourceColl = (DynamicObjectCollection) this.getModel().getValue("datasouce");
                    // Rows whose "fbasedataid" is empty are skipped. The string id of each
                    // selected base data object is collected in collection order.
                    List<String> dataSourceId = dataSourceColl.stream().filter(i -> EmptyUtil.isNoEmpty(i.getDynamicObject("fbasedataid")))
                            .map(i -> i.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(dataSourceId)) {
                        // Only the first selected data source is used, and it is passed as both
                        // arguments.
                        String metaName = dataSourceId.get(0);
                        MatchRuleUtil.initFieldComboEditControl(metaName, metaName,
                                (ComboEdit) this.getControl("metricvalfield"));
                    }
                }
                break;
            case "cashflow":
                // Toggling cashflow matters only for funds gap, because only that type appends the
                // cash-holding lower bound to the expression text.
                if (UseTypeEnum.TOTAL_FUNDS_GAPS == this.getUseType()) {
                    // 资金缺口
                    Object expressTextShow = this.getModel().getValue("bizmetricexpresstext_show");
                    // The default text is rebuilt only when some text already exists. It may then
                    // be overwritten below by a dimension-specific text, when a data setting is
                    // available.
                    if (EmptyUtil.isNoEmpty(expressTextShow)) {
                        // 若表达式文本不为空，则需要跟随是否考虑现金流量持有量控制值变更表达式
                        this.buildDefaultExpressText();
                    }
                    Object value = Optional.ofNullable(this.getModel().getValue("maindim")).orElse("");
                    // 先判断维度是否只选择了一个
                    boolean moreThanOneDim = Arrays.stream(value.toString().split(",")).filter(EmptyUtil::isNoEmpty).count() > 1L;
                    if (moreThanOneDim) {
                        // 当系列维度多于一个后
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
                        // index is advanced even for rows without a setting, so it always equals
                        // the row's position in the entry and can be used as the row index for
                        // setValue.
                        int index = 0;
                        for (DynamicObject dynamicObject : entryEntity) {
                            String setting = dynamicObject.getString("datasettingtag_show");
                            if (EmptyUtil.isEmpty(setting)) {
                                index++;
                                continue;
                            }
                            ChartSeriesEntryDimInfoDTO dimInfoDTO =
                                    SerializationUtils.fromJsonString(setting, ChartSeriesEntryDimInfoDTO.class);
                            // In the multi-dimension case the expression text is written per row,
                            // using the row index, instead of once for the form.
                            this.buildExpressTextByDimInfo(dimInfoDTO, index);
                            index++;
                        }
                    } else {
                        this.buildExpressTextBySingleDim();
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
        // The source is assumed to be a Control, since this listener is registered only for the
        // two button keys.
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key) {
            // This case has no break, so it falls through to datasetting_show.
            case "datasetting_head_show":
                // 当系列只有一个时，单独弹框设置数据
            case "datasetting_show":
                this.dataSettingModalShow();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // These action ids are the ones given to CloseCallBack in
        // dataSettingModalShowBySeriesCount and showMoreSeriesSetting.
        switch (actionId) {
            case "one_series_datasetting_show":
                // 当系列只有一个时，单独弹框设置数据
                this.oneSeriesSetting(evt);
                break;
            case "more_series_datasetting_show":
                this.moreSeriesSetting(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Gives every newly added row an index item, a chart type and a unique entry key, so rows
     * added by the user look like the preset rows.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity row : rowDataEntities) {
            DynamicObject obj = row.getDataEntity();
            // A default is applied only when the row declares the property and its value is still
            // empty, so values already supplied by the caller are kept.
            if (obj.containsProperty("indexitems_show") && EmptyUtil.isEmpty(obj.get("indexitems_show"))) {
                obj.set("indexitems_show", IndexItemEnum.CUSTOM.getValue());
            }
            if (obj.containsProperty("datatype_show") && EmptyUtil.isEmpty(obj.get("datatype_show"))) {
                obj.set("datatype_show", ComponentTypeEnum.LINE_CHART.getValue());
            }
            // Each row needs a distinct key, so an empty entrykey gets a fresh value from
            // DB.genGlobalLongId.
            if (obj.containsProperty("entrykey")
                    && EmptyUtil.isEmpty(obj.getLong("entrykey"))) {
                obj.set("entrykey", DB.genGlobalLongId());
            }
        }
        // The values were written straight onto the data entities, not through the model's
        // setValue, so the grid is refreshed explicitly to show them.
        this.getView().updateView("seriesvalueentry_show");
    }

    /**
     * 初始化默认值设置：
     * <p>
     * 若是累计流入，数据设置：累计流入总额，期间值类型：期间累计值，指标项：流入；
     * <p>
     * 若是累计流出，数据设置：累计流出总额，期间值类型：期间累计值，指标项：流出；
     * <p>
     * 若是总资金，期间值类型：期初，指标项：空；
     * <p>
     * 若是资金缺口，构建业务指标表达式文本；
     * <p>
     * 若是自定义，主维度为空时默认核算主体。
     */
    private void initDefaultSetting() {
        // The branches are separate if statements keyed on one use type, so at most one of them
        // runs on a given call.
        UseTypeEnum useType = this.getUseType();
        if (UseTypeEnum.TOTAL_INFLOW == useType) {
            this.getModel().setValue("indexitem_head", IndexItemEnum.INFLOW.getValue());
            this.getModel().setValue("periodvaltype", PeriodValEnum.TOTAL_AMOUNT.getValue());
            // The same localized label serves as both the stored expression and its display text.
            // Serializing it into "datasetting_head_tag" lets the single-series modal reopen with
            // this value as its existing setting.
            String express = ResManager.loadKDString("累计流入总额", "ChartBizItemsEditPlugin_1", "tmc-cff-formplugin", new Object[0]);
            ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
            dimInfoDTO.setExpress(express);
            dimInfoDTO.setExpressText(express);
            this.getModel().setValue("datasetting_head_show", express);
            this.getModel().setValue("datasetting_head_tag", SerializationUtils.toJsonString(dimInfoDTO));
        }
        if (UseTypeEnum.TOTAL_OUTFLOW == useType) {
            this.getModel().setValue("indexitem_head", IndexItemEnum.OUTFLOW.getValue());
            this.getModel().setValue("periodvaltype", PeriodValEnum.TOTAL_AMOUNT.getValue());
            String express = ResManager.loadKDString("累计流出总额", "ChartBizItemsEditPlugin_2", "tmc-cff-formplugin", new Object[0]);
            ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
            dimInfoDTO.setExpress(express);
            dimInfoDTO.setExpressText(express);
            this.getModel().setValue("datasetting_head_show", express);
            this.getModel().setValue("datasetting_head_tag", SerializationUtils.toJsonString(dimInfoDTO));
        }
        // For total funds no head data setting is written; only the index item and the period
        // value type are reset.
        if (UseTypeEnum.TOTAL_FUNDS == useType) {
            this.getModel().setValue("indexitem_head", IndexItemEnum.EMPTY.getValue());
            this.getModel().setValue("periodvaltype", PeriodValEnum.PERIOD_BEGIN.getValue());
        }
        // The default text is written first. The per-row or single-dimension builders below
        // replace it only when a stored data setting is found; otherwise the default stays.
        if (UseTypeEnum.TOTAL_FUNDS_GAPS == useType) {
            // 资金缺口
            this.buildDefaultExpressText();
            Object value = Optional.ofNullable(this.getModel().getValue("maindim")).orElse("");
            // 先判断维度是否只选择了一个
            boolean moreThanOneDim = Arrays.stream(value.toString().split(",")).filter(EmptyUtil::isNoEmpty).count() > 1L;
            if (moreThanOneDim) {
                // 当系列维度多于一个后
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
                int index = 0;
                for (DynamicObject dynamicObject : entryEntity) {
                    String setting = dynamicObject.getString("datasettingtag_show");
                    if (EmptyUtil.isEmpty(setting)) {
                        index++;
                        continue;
                    }
                    ChartSeriesEntryDimInfoDTO dimInfoDTO =
                            SerializationUtils.fromJsonString(setting, ChartSeriesEntryDimInfoDTO.class);
                    this.buildExpressTextByDimInfo(dimInfoDTO, index);
                    index++;
                }
            } else {
                this.buildExpressTextBySingleDim();
            }
        }
        // maindim is defaulted to the subject number only when it is still empty, so a value
        // chosen earlier or set by initMainDim is kept.
        if (UseTypeEnum.CUSTOM == useType) {
            Object value = this.getModel().getValue("maindim");
            if (EmptyUtil.isEmpty(value)) {
                this.getModel().setValue("maindim", CffDimensionEnum.SUBJECT.getNumber());
            }
        }
    }

    /**
     * 资金缺口且维度只有一个时，表达式：预测期内总流出-预测期内总流入-(总资金数据设置)
     */
    private void buildExpressTextBySingleDim() {
        // Any missing input (no rows, no total-funds row with a setting, an empty DTO or empty
        // display text) returns without writing, which leaves the current expression text, usually
        // the default, unchanged.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        // Only the first row whose index item is TOTAL_FUNDS and whose tag is non-empty is used.
        // In the preset funds-gap rows that is the one row created without a preset setting.
        String entryExpress = entryEntity.stream()
                .filter(i -> EmptyUtil.equals(IndexItemEnum.TOTAL_FUNDS.getValue(), i.getString("indexitems_show")))
                .map(i -> i.getString("datasettingtag_show"))
                .filter(EmptyUtil::isNoEmpty)
                .findFirst().orElse("");
        if (EmptyUtil.isEmpty(entryExpress)) {
            return;
        }
        ChartSeriesEntryDimInfoDTO dimInfoDTO =
                SerializationUtils.fromJsonString(entryExpress, ChartSeriesEntryDimInfoDTO.class);
        if (EmptyUtil.isEmpty(dimInfoDTO)) {
            return;
        }
        String expressText = dimInfoDTO.getExpressText();
        if (EmptyUtil.isEmpty(expressText)) {
            return;
        }

        // 预测期内总流出
        String outFlowExpress = ResManager.loadKDString("预测期内总流出", "ChartBizItemsEditPlugin_5",
                "tmc-cff-formplugin", new Object[0]);
        // 预测期内总流入
        String inFlowExpress = ResManager.loadKDString("预测期内总流入", "ChartBizItemsEditPlugin_6",
                "tmc-cff-formplugin", new Object[0]);
        // The stored display text is wrapped in parentheses so its own operators stay grouped. For
        // example, "A+B" gives "<outflow>-<inflow>-(A+B)".
        String defaultExpress = outFlowExpress + "-" + inFlowExpress + "-(" + expressText + ")";
        Boolean considerCashFlow = (Boolean) this.getModel().getValue("cashflow");
        if (considerCashFlow) {
            // last +最佳现金持有量下限
            String cashFlowExpress = ResManager.loadKDString("最佳现金持有量下限", "ChartBizItemsEditPlugin_4",
                    "tmc-cff-formplugin", new Object[0]);
            // The lower-bound term is appended after the grouped stock term, for example
            // "<outflow>-<inflow>-(A+B)+<lower bound>".
            this.getModel().setValue("bizmetricexpresstext_show", defaultExpress + "+" + cashFlowExpress);
        } else {
            this.getModel().setValue("bizmetricexpresstext_show", defaultExpress);
        }
    }

    /**
     * 资金缺口默认表达式：预测期内总流出-预测期内总流入-期初余额
     */
    private void buildDefaultExpressText() {
        // 预测期内总流出
        String outFlowExpress = ResManager.loadKDString("预测期内总流出", "ChartBizItemsEditPlugin_5", "tmc-cff-formplugin", new Object[0]);
        // 预测期内总流入
        String inFlowExpress = ResManager.loadKDString("预测期内总流入", "ChartBizItemsEditPlugin_6", "tmc-cff-formplugin", new Object[0]);
        // 期初余额
        String periodExpress = ResManager.loadKDString("期初余额", "ChartBizItemsEditPlugin_7", "tmc-cff-formplugin", new Object[0]);
        // For example, "<outflow>-<inflow>-<opening balance>".
        String defaultExpress = outFlowExpress + "-" + inFlowExpress + "-" + periodExpress;
        Boolean considerCashFlow = (Boolean) this.getModel().getValue("cashflow");
        if (considerCashFlow) {
            // last +最佳现金持有量下限
            String cashFlowExpress = ResManager.loadKDString("最佳现金持有量下限",
                    "ChartBizItemsEditPlugin_4",
                    "tmc-cff-formplugin", new Object[0]);
            // Here the whole default is wrapped before the lower bound is added, giving
            // "(<outflow>-<inflow>-<opening balance>)+<lower bound>".
            this.getModel().setValue("bizmetricexpresstext_show", "(" + defaultExpress + ")+" + cashFlowExpress);
        } else {
            this.getModel().setValue("bizmetricexpresstext_show", defaultExpress);
        }
    }

    /**
     * Handles the multi-dimension modal's return. The returned data is the JSON of a
     * ChartSeriesEntryDimInfoDTO, and it is stored verbatim as the tag.
     */
    private void moreSeriesSetting(ClosedCallBackEvent evt) {
        if (EmptyUtil.isEmpty(evt.getReturnData())) {
            return;
        }
        // For funds gap the setting belongs to the row focused when the callback runs, and that
        // row's expression text is rebuilt from it. Other use types store it in the head fields.
        if (this.getUseType() == UseTypeEnum.TOTAL_FUNDS_GAPS) {
            // 当是资金缺口时，不一样
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("seriesvalueentry_show");
            ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(evt.getReturnData().toString(), ChartSeriesEntryDimInfoDTO.class);
            this.getModel().setValue("datasetting_show", dimInfoDTO.getExpressText(), currentRowIndex);
            this.getModel().setValue("datasettingtag_show", evt.getReturnData().toString(), currentRowIndex);
            // The DTO is passed in already parsed, so its compute info drives the per-member
            // outflow and inflow terms.
            this.buildExpressTextByDimInfo(dimInfoDTO, currentRowIndex);
            return;
        }
        ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(evt.getReturnData().toString(), ChartSeriesEntryDimInfoDTO.class);
        this.getModel().setValue("datasetting_head_show", dimInfoDTO.getExpressText());
        this.getModel().setValue("datasetting_head_tag", evt.getReturnData().toString());
    }

    /**
     * 根据多系列维度的数据设置构建资金缺口表达式文本：
     * (流出表达式)-(流入表达式)-(数据设置表达式)，考虑现金流量时再加上最佳现金持有量下限
     *
     * @param dimInfoDTO        维度设置
     * @param currentRowIndex   当前行
     */
    private void buildExpressTextByDimInfo(ChartSeriesEntryDimInfoDTO dimInfoDTO,
                                           int currentRowIndex) {
        // Returns without writing when the setting has no compute items or no display text, or
        // when the body system has no subject dimension.
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dimInfoDTO.getDimComputeInfo();
        if (EmptyUtil.isEmpty(dimComputeInfo)) {
            return;
        }
        if (EmptyUtil.isEmpty(dimInfoDTO.getExpressText())) {
            return;
        }
        // 获取统计核算主体维度
        List<Object> subjectDimIds = QueryServiceHelper.queryPrimaryKeys("cff_dimension",
                new QFilter[]{new QFilter("bodysystem", "=", getBodySysId()),
                        new QFilter("basedata", "=", CffDimensionEnum.SUBJECT.getNumber())},
                null, -1);
        if (EmptyUtil.isEmpty(subjectDimIds)) {
            return;
        }
        // Only the first matching id is used.
        Long subjectDimId = (Long) subjectDimIds.get(0);

        final String outFlowExpress = ResManager.loadKDString("预测期内总流出", "ChartBizItemsEditPlugin_5",
                "tmc-cff-formplugin", new Object[0]);
        final String inFlowExpress = ResManager.loadKDString("预测期内总流入", "ChartBizItemsEditPlugin_6",
                "tmc-cff-formplugin", new Object[0]);
        // 流出总额表达式
        String outFlowExpressWithMember = buildFlowExpress(outFlowExpress, dimInfoDTO, subjectDimId);
        // 流入总额表达式
        String inFlowExpressWithMember = buildFlowExpress(inFlowExpress, dimInfoDTO, subjectDimId);
        // 资金存量表达式
        String expressText = "(" + dimInfoDTO.getExpressText() + ")";
        Boolean considerCashFlow = (Boolean) this.getModel().getValue("cashflow");
        String cashFlowExpress = considerCashFlow ?
                "+" + ResManager.loadKDString("最佳现金持有量下限","ChartBizItemsEditPlugin_4",
                        "tmc-cff-formplugin", new Object[0])
                : "";

        // For example, with compute items F1 (subject, member M1) and F2 (subject, member M2), one
        // subject member and the express "[F1]+[F2]", the text is
        // "(<out>|M1+<out>|M2)-(<in>|M1+<in>|M2)-(text)", followed by "+<lower bound>" when
        // cashflow is set.
        String finalExpressText = outFlowExpressWithMember + "-" + inFlowExpressWithMember + "-" +
                expressText + cashFlowExpress;
        this.getModel().setValue("bizmetricexpresstext_show", finalExpressText, currentRowIndex);
    }

    /**
     * 构建流入流出表达式
     *
     * @param express 表达式
     * @param dimInfoDTO 统计数据设置
     * @param subjectDimId 统计核算主体维度id
     * @return 流入流出表达式
     */
    private String buildFlowExpress(String express, ChartSeriesEntryDimInfoDTO dimInfoDTO,
                                    Long subjectDimId) {
        // The stored express, such as "[F1]+[F2]", is the template in which compute names are
        // replaced by flow terms.
        String flowExpress = dimInfoDTO.getExpress();
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = dimInfoDTO.getDimComputeInfo();
        // An empty compute list gives an empty string, not "()".
        if (EmptyUtil.isEmpty(dimComputeInfo)) {
            return "";
        }
        StringBuilder sb = new StringBuilder("(");
        // Counts the distinct members chosen for the subject dimension across all compute items.
        // This count picks between dropping duplicates and template substitution below.
        long subjectCount = dimComputeInfo.stream().map(ChartSeriesEntryDimComputeDTO::getDimCombinaList)
                .flatMap(Collection::stream)
                .filter(i -> Objects.equals(i.getDimId(), subjectDimId))
                .map(ChartSeriesEntryDimCombinaDTO::getMemberId)
                .distinct().count();
        Map<String, String> subExpressMap = new LinkedHashMap<>(dimComputeInfo.size());
        Set<String> distinctKey = new HashSet<>(dimComputeInfo.size());
        for (ChartSeriesEntryDimComputeDTO computeDTO : dimComputeInfo) {
            StringBuilder subExpress = new StringBuilder();
            // 遍历维度组合，构建出“预测期内总流入|成员1|成员2”的流入流出表达式组
            for (ChartSeriesEntryDimCombinaDTO combinaDTO : computeDTO.getDimCombinaList()) {
                // The subject member is replaced by the flow label; every other dimension
                // contributes its member name. Combination order is kept, so [subject S1, other
                // M1] becomes "<label>|M1".
                if (Objects.equals(combinaDTO.getDimId(), subjectDimId)) {
                    subExpress.append(express).append("|");
                } else {
                    subExpress.append(combinaDTO.getMemberName()).append("|");
                }
            }
            // Removes the trailing "|". A compute item with no combinations yields an empty
            // string.
            if (subExpress.length() > 0) {
                subExpress.deleteCharAt(subExpress.length() - 1);
            }
            // With several subject members, compute items that differ only by subject collapse to
            // the same string. Only the first occurrence keeps its text; later duplicates map to
            // "".
            if (subjectCount > 1L) {
                // 核算主体成员多于一个时，以计算项名称为key，表达式第一次出现时保留，
                if (distinctKey.add(subExpress.toString())) {
                    subExpressMap.put(computeDTO.getComputeName(), subExpress.toString());
                    continue;
                }
                // 后续重复值直接赋为“”
                subExpressMap.put(computeDTO.getComputeName(), "");
            } else {
                // 核算主体成员至多一个时，以计算项名称为key，当前计算项的表达式为value
                subExpressMap.put(computeDTO.getComputeName(), subExpress.toString());
            }
        }
        // With several subject members the template is discarded, and the result is one non-empty
        // sub-expression, the first one in compute order. For example, F1 and
        // F2 both giving "<in>|M1" yield "(<in>|M1)".
        if (subjectCount > 1L) {
            // 取第一个不为空的表达式
            flowExpress = subExpressMap.values().stream().filter(EmptyUtil::isNoEmpty)
                    .findFirst().orElse("");
        } else {
            // like [F1] ==> 预测期内总流入|成员1;
            // [F2] ==> 预测期内总流入|成员2
            for (Map.Entry<String, String> entry : subExpressMap.entrySet()) {
                String computeName = entry.getKey();
                // Each literal "[name]" is replaced with that item's term. For example,
                // "[F1]+[F2]" with F1 giving "<in>|M1" and F2 giving "<in>|M2" becomes
                // "<in>|M1+<in>|M2".
                flowExpress = flowExpress.replaceAll("\\[" + computeName + "]", entry.getValue());
            }
        }
        sb.append(flowExpress);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Handles the single-series modal's return, which is read as a map holding "expression" and
     * "expression_show".
     */
    private void oneSeriesSetting(ClosedCallBackEvent evt) {
        if (EmptyUtil.isEmpty(evt.getReturnData())) {
            return;
        }
        Map<String, String> resultMap = (Map<String, String>) evt.getReturnData();
        String expression = resultMap.get("expression");
        String expressionDesc = resultMap.get("expression_show");
        // 去除描述中的方括号
        if (EmptyUtil.isNoEmpty(expressionDesc)) {
            // Brackets are removed only from the display text; the stored expression keeps them.
            // For example, "[X]+[Y]" is shown as "X+Y".
            expressionDesc = expressionDesc.replaceAll("\\[", "");
            expressionDesc = expressionDesc.replaceAll("]", "");
        }

        // For funds gap the setting is written to the current row. The default text is then
        // rebuilt and replaced by the single-dimension text when a total-funds row setting exists,
        // and that row need not be the one just edited.
        if (this.getUseType() == UseTypeEnum.TOTAL_FUNDS_GAPS) {
            // 当是资金缺口时，不一样
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("seriesvalueentry_show");
            ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
            dimInfoDTO.setExpress(expression);
            dimInfoDTO.setExpressText(expressionDesc);
            this.getModel().setValue("datasetting_show", expressionDesc, currentRowIndex);
            this.getModel().setValue("datasettingtag_show", SerializationUtils.toJsonString(dimInfoDTO), currentRowIndex);
            this.buildDefaultExpressText();
            this.buildExpressTextBySingleDim();
            return;
        }

        // For other use types the result goes to the head fields, which the next modal opening
        // reads back as the existing setting.
        ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
        dimInfoDTO.setExpress(expression);
        dimInfoDTO.setExpressText(expressionDesc);
        this.getModel().setValue("datasetting_head_show", expressionDesc);
        this.getModel().setValue("datasetting_head_tag", SerializationUtils.toJsonString(dimInfoDTO));

    }

    /**
     * 数据设置按钮弹框统一处理方法
     */
    private void dataSettingModalShow() {
        // The check is true when any selected data source has the id "cff_forecast_detail",
        // whatever the use type.
        DynamicObjectCollection dataSourceColl = (DynamicObjectCollection) this.getModel().getValue("datasouce");
        boolean customAndHasForecast = dataSourceColl.stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getDynamicObject("fbasedataid")))
                .anyMatch(
                        i -> StringUtils.equals(i.getDynamicObject("fbasedataid").getString("id"),
                                "cff_forecast_detail")
                );
        UseTypeEnum useType = this.getUseType();
        // The modal opens only for the total-funds use type or when that data source is selected;
        // otherwise the click does nothing.
        if (UseTypeEnum.TOTAL_FUNDS != useType && !customAndHasForecast) {
            return;
        }
        List<String> numberList = new ArrayList<>(0);
        Object mainDim = this.getModel().getValue("maindim");
        if (EmptyUtil.isNoEmpty(mainDim)) {
            // Same rule as elsewhere: comma-separated, blank segments removed. An empty maindim
            // gives an empty list, and no modal is shown for it.
            numberList = Arrays.stream(mainDim.toString().split(",")).filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toList());
        }
        this.dataSettingModalShowBySeriesCount(numberList);
    }

    private void initSeriesEntry() {
        // 针对业务指标类图表
        String type = ComponentTypeEnum.BIZ_CHART.getValue();
        // Rows already saved for the business-chart type are copied into the show entry instead of
        // being seeded.
        if (this.hasDbData(type)) {
            this.transferToSeriesShowEntryByDataType(type);
            return;
        }
        // 初始化时，先清空原内容
        this.clearShowEntry();
        // The dirty flag is saved here and restored at the end, so seeding preset rows on load
        // does not mark the form as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        UseTypeEnum useType = this.getUseType();
        if (useType == UseTypeEnum.TOTAL_FUNDS_GAPS) {
            // EnumSet iterates in enum declaration order, which fixes the order of the seeded
            // rows.
            EnumSet<IndexItemEnum> enums = EnumSet.of(IndexItemEnum.TOTAL_OUTFLOW,
                    IndexItemEnum.TOTAL_INFLOW, IndexItemEnum.TOTAL_FUNDS);
            // The returned array holds the new row indices, consumed one per enum value in the
            // same order.
            int[] newRowIndexes = this.getModel().batchCreateNewEntryRow("seriesvalueentry_show", enums.size());
            int index = 0;
            for (IndexItemEnum anEnum : enums) {
                int row = newRowIndexes[index];
                this.getModel().setValue("entrykey", DB.genGlobalLongId(), row);
                this.getModel().setValue("indexitems_show", anEnum.getValue(), row);
                this.getModel().setValue("seriesname_show", anEnum.getName(), row);
                // Outflow and inflow rows get a fixed setting whose expression is the enum name.
                // The total-funds row is left empty for the user to fill in, and
                // buildExpressTextBySingleDim later reads that row.
                if (anEnum == IndexItemEnum.TOTAL_OUTFLOW || anEnum == IndexItemEnum.TOTAL_INFLOW) {
                    // 初始化总流入流出的数据
                    ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
                    dimInfoDTO.setExpress(anEnum.getName());
                    dimInfoDTO.setExpressText(anEnum.getName());
                    String dimInfoJson = SerializationUtils.toJsonString(dimInfoDTO);
                    this.getModel().setValue("datasetting_show", anEnum.getName(), row);
                    this.getModel().setValue("datasettingtag_show", dimInfoJson, row);
                }
                this.getModel().setValue("datatype_show", type, row);
                this.getModel().setValue("preset_show", true, row);
                index++;
            }
        }
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 初始化主维度
     */
    protected void initMainDim() {
        // Without a body system the combo keeps its current items and maindim is not defaulted.
        Long bodySysId = this.getBodySysId();
        if (EmptyUtil.isEmpty(bodySysId)) {
            return;
        }
        // 初始化维度信息
        List<String> numberList = new ArrayList<>(2);
        numberList.add(CffDimensionEnum.PERIOD.getNumber());
        numberList.add(CffDimensionEnum.ORG.getNumber());
        numberList.add(CffDimensionEnum.CURRENCY.getNumber());
        numberList.add(CffDimensionEnum.METRIC.getNumber());
        String prop = "id,cffname,number";
        // Offers every dimension of the body system except period, org, currency and metric.
        DynamicObjectCollection dimRangeColl = QueryServiceHelper.query(
                "cff_dimension",
                prop,
                new QFilter[]{new QFilter("bodysystem", "=", bodySysId),
                        new QFilter("number", "not in", numberList)});
        if (EmptyUtil.isEmpty(dimRangeColl)) {
            return;
        }
        ComboEdit mainDimCombo = (ComboEdit) getControl("maindim");
        ComboItem subjectItem = null;
        List<ComboItem> comboItems = new ArrayList<>(dimRangeColl.size());
        for (DynamicObject dim : dimRangeColl) {
            String number = dim.getString("number");
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(number);
            comboItem.setCaption(new LocaleString(dim.getString("cffname")));
            // The subject item is remembered so it can be the default. If more than one item is a
            // subject, the last one wins.
            if(CffDimensionEnum.isSubject(CffDimensionEnum.getDimsionByNumber(number))) {
                subjectItem = comboItem;
            }
            comboItems.add(comboItem);
        }
        mainDimCombo.setComboItems(comboItems);
        // An existing maindim value is kept; the combo items are still replaced above.
        Object value = this.getModel().getValue("maindim");
        if (EmptyUtil.isNoEmpty(value)) {
            return;
        }
        if(subjectItem != null) {
            // Set without raising a property-change event, so the "maindim" branch of
            // propertyChanged, with its check and clearing, does not run during load.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "maindim",
                    subjectItem.getValue());
        }
    }

    /**
     * 根据所选系列维度个数，来控制具体弹出数据设置框
     *
     * @param numberList 系列维度号
     */
    @Override
    protected void dataSettingModalShowBySeriesCount(List<String> numberList) {
        // 获取核算主体维度成员
        DynamicObjectCollection subjectColl = QueryServiceHelper.query("cff_member",
                "id,number,beginorendmark",
                new QFilter[]{new QFilter("bodysystem", "=", this.getBodySysId()),
                        new QFilter("dimtype", "=", CffDimensionEnum.SUBJECT.getNumber()),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}
        );
        List<Long> subjectIds = null;
        if (EmptyUtil.isNoEmpty(subjectColl)) {
            // By default only members marked as beginning are allowed.
            subjectIds = subjectColl.stream().filter(i -> Objects.equals(i.getString("beginorendmark"),
                    PeriodDirection.BEGINNING.getNumber())).map(item -> item.getLong("id")).collect(Collectors.toList());
        }
        UseTypeEnum useType = this.getUseType();
        // For funds gap the operators are limited to plus and minus and the range to beginning
        // subject members. These are set on this view's own show parameter, and then the
        // superclass version runs.
        if (useType == UseTypeEnum.TOTAL_FUNDS_GAPS) {
            // 资金缺口：限定运算符与期初核算主体范围，交由父类弹框
            List<String> symbolRange = new ArrayList<>(2);
            symbolRange.add(FormulaSymbolEnum.PLUS.getSymbol());
            symbolRange.add(FormulaSymbolEnum.MINUS.getSymbol());
            this.getView().getFormShowParameter().setCustomParam("computeItemRange", symbolRange);
            if (EmptyUtil.isEmpty(subjectIds)) {
                // With no beginning member the range becomes the single id -1, so the parameter is
                // never empty.
                subjectIds = Collections.singletonList(-1L);
            }
            this.getView().getFormShowParameter().setCustomParam("subjectIdRange", subjectIds);
            this.getView().getFormShowParameter().setCustomParam("dimInfoNotSame", true);
            super.dataSettingModalShowBySeriesCount(numberList);
            return;
        }
        // For custom the range widens to every member not marked as ending, including unmarked
        // ones.
        if (useType == UseTypeEnum.CUSTOM && EmptyUtil.isNoEmpty(subjectColl)) {
            subjectIds = subjectColl.stream().filter(i -> !Objects.equals(i.getString("beginorendmark"),
                    PeriodDirection.ENDING.getNumber())).map(item -> item.getLong("id"))
                    .collect(Collectors.toList());
        }
        if (EmptyUtil.isEmpty(subjectIds)) {
            subjectIds = Collections.singletonList(-1L);
        }
        // One series dimension opens the subject formula form, two or more open the dimension
        // range form, and zero opens nothing.
        int seriesDimCount = EmptyUtil.isEmpty(numberList) ? 0 : numberList.size();
        // The head tag holds the previous setting as JSON and is passed back so the modal opens
        // prefilled.
        String existData = (String) this.getModel().getValue("datasetting_head_tag");
        if (seriesDimCount == 1) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("cff_subjectformula");
            if (EmptyUtil.isNoEmpty(existData)) {
                ChartSeriesEntryDimInfoDTO formulaDTO =
                        SerializationUtils.fromJsonString(existData, ChartSeriesEntryDimInfoDTO.class);
                parameter.setCustomParam("expressDesc", formulaDTO.getExpressText());
                parameter.setCustomParam("express", formulaDTO.getExpress());
            }
            // 总资金与自定义时限定核算主体范围
            if (useType == UseTypeEnum.TOTAL_FUNDS || useType == UseTypeEnum.CUSTOM) {
                parameter.setCustomParam("subjectIdRange", subjectIds);
            }
            parameter.setCustomParam("enableSeniorFunc", false);
            parameter.setCustomParam("id", 0);
            parameter.setCustomParam("model", this.getBodySysId());
            parameter.setCustomParam("editable", true);
            parameter.setCaption(ResManager.loadKDString("维度范围&统计数据设置", "ChartCombinaEditPlugin_7",
                    "tmc-cff-formplugin", new Object[0]));
            // Its result returns through closedCallBack to oneSeriesSetting.
            parameter.setCloseCallBack(new CloseCallBack(this, "one_series_datasetting_show"));
            this.getView().showForm(parameter);
        }
        // Several dimensions need per-member combinations, handled by the range config form.
        if (seriesDimCount >= 2) {
            this.showMoreSeriesSetting(numberList, existData, subjectIds);
        }
    }

    private void showMoreSeriesSetting(List<String> numberList, String existData, List<Long> beginSubjectIds) {
        // 初始化维度信息
        String prop = "id,cffname,number";
        // Loads only the selected series dimensions; if none match, no form opens.
        DynamicObjectCollection dimRangeColl = QueryServiceHelper.query(
                "cff_dimension",
                prop,
                new QFilter[]{new QFilter("bodysystem", "=", this.getBodySysId()),
                        new QFilter("number", "in", numberList)});
        if (EmptyUtil.isEmpty(dimRangeColl)) {
            return;
        }
        Object predictModel = this.getModel().getValue("predictionmodel");
        // A prediction model must be present; it is checked with CffAssertUtil before the form is
        // built, and its id is passed to the form.
        CffAssertUtil.isNotNull(predictModel, ResManager.loadKDString("请先配置体系下的预测模型。",
                "AnalyseReportPlugin_6", "tmc-cff-formplugin", new Object[0]));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cff_dim_range_config");
        parameter.setCustomParam("bodySys", this.getBodySysId());
        // An existing setting is passed as is. Otherwise a skeleton is sent: one compute item "F1"
        // combining every selected dimension, with no members chosen yet.
        if (EmptyUtil.isNoEmpty(existData)) {
            parameter.setCustomParam("seriesConfig", existData);
        } else {
            ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
            List<ChartSeriesEntryDimComputeDTO> dimComputeDTOS = new ArrayList<>(1);
            ChartSeriesEntryDimComputeDTO computeDTO = new ChartSeriesEntryDimComputeDTO();
            computeDTO.setComputeName("F1");
            List<ChartSeriesEntryDimCombinaDTO> dimCombinaDTOS = new ArrayList<>(1);
            for (DynamicObject dim : dimRangeColl) {
                ChartSeriesEntryDimCombinaDTO dimCombinaDTO = new ChartSeriesEntryDimCombinaDTO();
                dimCombinaDTO.setDimId(dim.getLong("id"));
                dimCombinaDTO.setDimName(dim.getString("cffname"));
                dimCombinaDTOS.add(dimCombinaDTO);
            }
            computeDTO.setDimCombinaList(dimCombinaDTOS);
            dimComputeDTOS.add(computeDTO);
            dimInfoDTO.setDimComputeInfo(dimComputeDTOS);
            parameter.setCustomParam("seriesConfig", SerializationUtils.toJsonString(dimInfoDTO));
        }
        // As in the single-series path, the subject range is limited only for total funds and
        // custom.
        if (this.getUseType() == UseTypeEnum.TOTAL_FUNDS || this.getUseType() == UseTypeEnum.CUSTOM) {
            parameter.setCustomParam("subjectIdRange", beginSubjectIds);
        }
        parameter.setCustomParam("predictModelId", ((DynamicObject) predictModel).getLong("id"));
        parameter.setCustomParam("enableSeniorFunc", false);
        parameter.setCustomParam("id", 0);
        parameter.setCustomParam("model", this.getBodySysId());
        parameter.setCustomParam("editable", true);
        parameter.setCaption(ResManager.loadKDString("维度范围&统计数据设置", "ChartCombinaEditPlugin_7",
                "tmc-cff-formplugin", new Object[0]));
        // Its result returns through closedCallBack to moreSeriesSetting.
        parameter.setCloseCallBack(new CloseCallBack(this, "more_series_datasetting_show"));
        this.getView().showForm(parameter);
    }
}

/*
 * Shared base for chart component edit forms: it reads the parent body-system id from the form's
 * custom parameters, fills the left and right series-dimension combo boxes from cff_dimension, and
 * checks series dimension changes. It also moves series-setting rows between three places: the
 * persisted entry "seriesvalueentry", a JSON list of ChartSeriesEntryDTO in the page cache, and
 * the display entry "seriesvalueentry_show", which holds one data type at a time.
 * getChartSeriesEntryDTOS reads the cache first, so edits made under several data types are kept
 * until the persisted entry is used again. transferToSeriesShowEntryByDataType loads display rows,
 * seriesEntrySerialization writes them back, and the modal helpers open child forms whose
 * close-callback ids identify the result.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.utils.ExpressionFormUtils;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 图表组件编辑页通用-基类控件逻辑方法
 */
public class ChartComponentsBase extends AbstractBasePlugIn {


    /**
     * Returns the "parentsysid" custom parameter as a Long, or null when it is missing or empty; a
     * value whose string form is not numeric makes Long.parseLong throw. Both initSeriesDim and
     * the data-setting dialogs scope their cff_dimension queries with this id.
     */
    protected Long getBodySysId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object bodySys = customParams.get("parentsysid");
        if(EmptyUtil.isEmpty(bodySys)) {
            return null;
        }
        return Long.parseLong(bodySys.toString());
    }



    /**
     * Maps the model's "usetype" code to UseTypeEnum and returns null when the field is empty;
     * what an unknown code maps to is left to UseTypeEnum.getEnum.
     */
    protected UseTypeEnum getUseType(){
        Object useType = this.getModel().getValue("usetype");
        if(EmptyUtil.isEmpty(useType)){
            return null;
        }
        return UseTypeEnum.getEnum((String)useType);
    }

    /**
     * Fills both series combos with the body system's dimensions, minus those already chosen for
     * the x axis and the four fixed dimensions added below. It returns without touching the combos
     * when there are no custom params, no body-system id or an empty dim_x. Example: dim_x "a,,b"
     * yields the exclusion list [a, b, period, org, currency, metric], and every other dimension
     * of that body system becomes an option.
     */
    protected void initSeriesDim() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if(EmptyUtil.isEmpty(customParams)){
            return;
        }
        Long bodySysId = getBodySysId();
        if(EmptyUtil.isEmpty(bodySysId)){
            return;
        }
        Object dimX = this.getModel().getValue("dim_x");
        if(EmptyUtil.isEmpty(dimX)){
            return;
        }
        List<String> numberList = new ArrayList<>();
        // Splitting on commas can produce empty tokens from doubled or trailing commas, and these
        // are skipped so they do not enter the not-in filter.
        for(String number: dimX.toString().split(",")){
            if (EmptyUtil.isEmpty(number)) {
                continue;
            }
            numberList.add(number);
        }
        // Period, org, currency and metric are always excluded from the series dimension options,
        // whatever dim_x contains.
        numberList.add(CffDimensionEnum.PERIOD.getNumber());
        numberList.add(CffDimensionEnum.ORG.getNumber());
        numberList.add(CffDimensionEnum.CURRENCY.getNumber());
        numberList.add(CffDimensionEnum.METRIC.getNumber());

        String prop = "id,cffname,number";
        DynamicObjectCollection dimRangeColl = QueryServiceHelper.query("cff_dimension", prop,
                new QFilter[]{
                        new QFilter("bodysystem", "=",bodySysId),
                        new QFilter("number", "not in",numberList),
                });
        initComboItem(dimRangeColl,"leftseriesdim");
        initComboItem(dimRangeColl,"rightseriesdim");
    }

    /**
     * Replaces the combo's options with one item per dimension, using the dimension number as
     * value and cffname as caption. It returns quietly when the control key is not found. When
     * several rows are subject dimensions, the last one seen becomes the default.
     */
    protected void initComboItem(DynamicObjectCollection dimRangeColl,String controlKey) {
        ComboEdit seriesDimCombo =(ComboEdit) this.getControl(controlKey);
        if(EmptyUtil.isEmpty(seriesDimCombo)){
            return;
        }
        ComboItem subjectItem = null;
        List<ComboItem> comboItems = new ArrayList<>(dimRangeColl.size());
        for(DynamicObject dim : dimRangeColl){
            String number = dim.getString("number");
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(number);
            comboItem.setCaption(new LocaleString(dim.getString("cffname")));
            if(CffDimensionEnum.isSubject(CffDimensionEnum.getDimsionByNumber(number))){
                subjectItem = comboItem;
            }
            comboItems.add(comboItem);
        }
        // The options are set before the default check, so the combo is refreshed even when the
        // field already has a value.
        seriesDimCombo.setComboItems(comboItems);
        // 默认带入subject
        Object value = this.getModel().getValue(controlKey);
        // An existing selection is kept; the subject default is only applied to an empty field.
        if(EmptyUtil.isNoEmpty(value)){
            return;
        }
        if(subjectItem != null){
            // The default is written through TmcViewInputHelper.setValWithoutPropChgEvt instead of
            // getModel().setValue.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),controlKey,subjectItem.getValue());
        }
    }

    /**
     * Returns true when the change was rejected or changed nothing, and false when it was
     * accepted. The subject check runs first, then the three-dimension limit, then the equality
     * test. An accepted change clears the data settings of display rows whose index item is in
     * indexItemEnums. Example: "subject,a,b,c" has four non-empty tokens, so the field reverts to
     * oldValue and a tip is shown.
     */
    protected boolean seriesDimCheck(String name, Object newValue, Object oldValue,EnumSet<IndexItemEnum> indexItemEnums) {
        // 系列维度必须包含预测项目
        if(subjectDimCheck(name, newValue, oldValue)){
            return true;
        }
        // 系列维度不能超过3个
        boolean moreThanThreeDim = Arrays.stream(newValue.toString().split(",")).filter(EmptyUtil::isNoEmpty).count() > 3;
        if(moreThanThreeDim){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The rejected value is replaced by writing oldValue on the data entity between
            // beginInit and endInit instead of through setValue. updateView then pushes the
            // restored value to the client control.
            dataEntity.beginInit();
            dataEntity.set(name,oldValue);
            dataEntity.endInit();
            this.getView().updateView(name);
            this.getView().showTipNotification(ResManager.loadKDString("系列维度最多可选3个，请检查。", "ChartCombinaEditPlugin_8", "tmc-cff-formplugin", new Object[0]));
            return true;
        }
        // Equality is tested only after both checks, so an unchanged value that breaks a rule
        // still gets the revert and the tip.
        if(Objects.equals(newValue, oldValue)){
            return true;
        }
        // 指定指标项的数据源设置置空
        int index = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
        for (DynamicObject dynamicObject : entryEntity) {
            String indexItem = dynamicObject.getString("indexitems_show");
            IndexItemEnum anEnum = IndexItemEnum.getEnum(indexItem);
            // Rows whose index item code has no IndexItemEnum get null from getEnum, which
            // EnumSet.contains reports as absent, so those rows are left unchanged.
            if(!indexItemEnums.contains(anEnum)){
                index ++;
                continue;
            }
            // Both the readable expression and the serialized JSON tag are cleared, so the dialog
            // opened later starts from defaults instead of a stale configuration.
            this.getModel().setValue("datasetting_show", null, index);
            this.getModel().setValue("datasettingtag_show", null, index);
            index ++;
        }
        this.getView().updateView("seriesvalueentry_show");
        return false;
    }

    /**
     * Returns true and restores oldValue when the new value is empty or has no token equal to the
     * subject dimension number. Both cases show the same tip. Example: "a,b" is reverted, while
     * "a,subject" passes and returns false.
     */
    protected boolean subjectDimCheck(String name, Object newValue, Object oldValue) {
        // 系列维度必须包含预测项目(subject)
        if(EmptyUtil.isEmpty(newValue)){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.beginInit();
            dataEntity.set(name,oldValue);
            dataEntity.endInit();
            this.getView().updateView(name);
            this.getView().showTipNotification(ResManager.loadKDString("预测项目不允许取消勾选。", "ChartCombinaEditPlugin_0", "tmc-cff-formplugin", new Object[0]));
            return true;
        }
        boolean noSubject = Arrays.stream(newValue.toString().split(",")).filter(EmptyUtil::isNoEmpty).noneMatch(i -> StringUtils.equals(i,CffDimensionEnum.SUBJECT.getNumber()));
        if(noSubject){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.beginInit();
            dataEntity.set(name,oldValue);
            dataEntity.endInit();
            this.getView().updateView(name);
            this.getView().showTipNotification(ResManager.loadKDString("预测项目不允许取消勾选。", "ChartCombinaEditPlugin_0", "tmc-cff-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns false and changes nothing when any data type has more than 15 display rows.
     * Otherwise it merges the display rows into the full cached-or-persisted list and writes the
     * list back to the page cache. An empty display entry returns true without touching the cache.
     */
    protected boolean seriesEntrySerialization(){
        // 系列设置序列化时，检查同数据类型超过15个不允许保存，通过后序列化放入页面缓存
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("seriesvalueentry_show");
        if(EmptyUtil.isEmpty(entryEntity)){
            return true;
        }
        // 同dataType_show 超过15个不允许保存
        Map<String, List<DynamicObject>> groupByDataType = entryEntity.stream().collect(Collectors.groupingBy(i -> i.getString("datatype_show")));
        boolean moreThan = groupByDataType.entrySet().stream().anyMatch(i -> i.getValue().size()>15);
        if(moreThan){
            this.getView().showTipNotification(ResManager.loadKDString("指标项不可多于15个，请确认。", "ChartCombinaEditPlugin_12", "tmc-cff-formplugin", new Object[0]));
            return false;
        }
        // 根据entrykey覆盖序列化结果并放入缓存
        List<ChartSeriesEntryDTO> chartSeriesEntry = getChartSeriesEntryDTOS();
        // If two DTOs share an entryKey, the merge function keeps the first, so toMap never fails
        // on a duplicate key.
        Map<Long, ChartSeriesEntryDTO> dbEntryMap = chartSeriesEntry.stream().collect(Collectors.toMap(ChartSeriesEntryDTO::getEntryKey, Function.identity(),(a,b)->a));
        for(DynamicObject entry: entryEntity){
            Long entryKey = entry.getLong("entrykey");
            // The map values are the same objects held in chartSeriesEntry, so updateDTO changes
            // the list that is serialized below. Rows without a key, or whose key is unknown, are
            // appended as new DTOs.
            if(EmptyUtil.isNoEmpty(entryKey) && dbEntryMap.containsKey(entryKey)){
                ChartSeriesEntryDTO dto = dbEntryMap.get(entry.getLong("entrykey"));
                dto.updateDTO(entry);
                continue;
            }
            ChartSeriesEntryDTO dto = ChartSeriesEntryDTO.convertDTO(entry);
            chartSeriesEntry.add(dto);
        }
        // The whole list, with every data type, is cached under the page id plus
        // "seriesvalueentry". This is the same key getChartSeriesEntryDTOS reads.
        this.getPageCache().put(this.getView().getPageId()+"seriesvalueentry",SerializationUtils.toJsonString(chartSeriesEntry));
        return true;
    }

    /**
     * True when the cached-or-persisted list has at least one DTO of the given data type. The
     * cache is consulted first, so unsaved edits count.
     */
    protected boolean hasDbData(String type) {
        List<ChartSeriesEntryDTO> chartSeriesEntryDTOS = getChartSeriesEntryDTOS();
        return chartSeriesEntryDTOS.size() > 0 && chartSeriesEntryDTOS.stream().anyMatch(i -> StringUtils.equals(i.getDataType(),type));
    }

    /**
     * Prefers the JSON list in the page cache and falls back to converting the persisted
     * "seriesvalueentry" rows. Changes made to the returned DTOs reach the cache only when
     * seriesEntrySerialization writes the list back.
     */
    protected List<ChartSeriesEntryDTO> getChartSeriesEntryDTOS(){
        String cacheKey = this.getView().getPageId()+"seriesvalueentry";
        String seriesEntryStr = this.getPageCache().get(cacheKey);
        List<ChartSeriesEntryDTO> chartSeriesEntry;
        if(EmptyUtil.isNoEmpty(seriesEntryStr)){
            chartSeriesEntry = SerializationUtils.fromJsonStringToList(seriesEntryStr,ChartSeriesEntryDTO.class);
        }else{
            DynamicObjectCollection seriesEntry = this.getModel().getEntryEntity("seriesvalueentry");
            chartSeriesEntry = seriesEntry.stream().map(ChartSeriesEntryDTO::convertDbDTO).collect(Collectors.toList());
        }
        return chartSeriesEntry;
    }

    /**
     * Shows the DTOs of one data type in the display entry. DTOs whose index item is empty or
     * unknown to IndexItemEnum are left out of the display but stay in the cached list. Rows are
     * sorted by the enum's ordinal, so the display follows the enum declaration order and not the
     * stored order.
     */
    protected void transferToSeriesShowEntryByDataType(String dataType){
        List<ChartSeriesEntryDTO> chartSeriesEntryDTOS = getChartSeriesEntryDTOS();
        if(EmptyUtil.isEmpty(chartSeriesEntryDTOS)){
            return;
        }
        // The dirty flag is captured before batchFillEntity and restored afterwards, so loading
        // rows for display does not mark the form as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        List<ChartSeriesEntryDTO> filterDataList = chartSeriesEntryDTOS.stream().filter(i -> StringUtil.equals(i.getDataType(), dataType))
                .filter(i -> EmptyUtil.isNoEmpty(i.getIndexItems()) && EmptyUtil.isNoEmpty(IndexItemEnum.getEnum(i.getIndexItems())))
                .sorted(Comparator.comparing(i -> IndexItemEnum.getEnum(i.getIndexItems()).ordinal()))
                .collect(Collectors.toList());
        List<Map<String,Object>> dataMap = new ArrayList<>(filterDataList.size());
        for(ChartSeriesEntryDTO entry: filterDataList){
            Map<String,Object> param = new HashMap<>(10);
            param.put("id",entry.getEntryId());
            param.put("entrykey",entry.getEntryKey());
            param.put("indexitems_show",entry.getIndexItems());
            param.put("seriesname_show",entry.getSeriesName());
            // datasetting_show receives only the readable expression text, while
            // datasettingtag_show keeps the full JSON that dataSettingModalShowBySeriesCount reads
            // back to fill the dialog.
            if(EmptyUtil.isNoEmpty(entry.getDataSetting())){
                ChartSeriesEntryDimInfoDTO dimInfoDTO = SerializationUtils.fromJsonString(entry.getDataSetting(), ChartSeriesEntryDimInfoDTO.class);
                if(EmptyUtil.isNoEmpty(dimInfoDTO)){
                    param.put("datasetting_show",dimInfoDTO.getExpressText());
                }
                param.put("datasettingtag_show",entry.getDataSetting());
            }else{
                param.put("datasetting_show",null);
                param.put("datasettingtag_show",null);
            }
            param.put("ways_show",entry.getWays());
            param.put("datatype_show",entry.getDataType());
            param.put("preset_show",entry.getPreset());
            param.put("calcgap_show",entry.getCalcGap());

            dataMap.add(param);
        }
        // 批量赋值并保持原有的数据改变标识
        TmcViewInputHelper.batchFillEntity("seriesvalueentry_show",(AbstractFormDataModel) this.getModel(),dataMap);
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * Deletes all display rows and keeps the form's dirty flag. The cache is not touched, so edits
     * in those rows that seriesEntrySerialization has not yet written are lost.
     */
    protected void clearShowEntry(){
        boolean dataChanged = this.getModel().getDataChanged();
        DynamicObjectCollection showEntry = this.getModel().getEntryEntity("seriesvalueentry_show");
        if(EmptyUtil.isNoEmpty(showEntry)){
            this.getModel().deleteEntryData("seriesvalueentry_show");
        }
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * Opens the data-setting dialog for the current display row. With one series dimension it
     * opens cff_subjectformula, with two or more it opens cff_dim_range_config, and with none it
     * opens nothing. Each dialog gets its own callback id, "one_series_datasetting_show" or
     * "more_series_datasetting_show". The prediction-model check runs before either branch.
     */
    protected void dataSettingModalShowBySeriesCount(List<String> numberList) {
        // 弹窗根据系列维度个数：系列维度只有一个时，弹出预测项目的公式详情界面，否则弹出维度范围选择界面；
        // 点击时，读取分录当前点击行的系列设置（统计数据设置）数据，如果有，则做数据回显
        int seriesDimCount = EmptyUtil.isEmpty(numberList) ? 0 : numberList.size();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("seriesvalueentry_show");

        // 统计指标项需要使用预测模型
        DynamicObject predictModel = (DynamicObject) this.getModel().getValue("predictionmodel");
        // This runs even for the single-dimension dialog, though only the multi-dimension branch
        // passes the model id on.
        CffAssertUtil.isNotNull(predictModel, ResManager.loadKDString("请先选择预测模型。", "ChartComponentsBase_0", "tmc-cff-formplugin", new Object[0]));
        // 预测项目维度配置
        Object subjectIdRange = this.getView().getFormShowParameter().getCustomParam("subjectIdRange");
        // 计算取值维度配置
        Object computeItemRange = this.getView().getFormShowParameter().getCustomParam("computeItemRange");
        // 系列设置中不同指标项预测项目维度不允许重复
        Object enableDimInfoDiff = this.getView().getFormShowParameter().getCustomParam("dimInfoNotSame");
        // 系列设置数据源信息DTO
        String existData = (String) this.getModel().getValue("datasettingtag_show",entryCurrentRowIndex);
        // 只有1个系列维度
        if(seriesDimCount == 1){
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("cff_subjectformula");
            // When the row already has a JSON tag, its expression text and stored expression are
            // sent so the formula dialog opens with them filled in.
            if(EmptyUtil.isNoEmpty(existData)){
                // 系列设置界面弹窗
                ChartSeriesEntryDimInfoDTO formulaDTO = SerializationUtils.fromJsonString(existData, ChartSeriesEntryDimInfoDTO.class);
                parameter.setCustomParam("expressDesc", formulaDTO.getExpressText());
                // 系列设置界面弹窗：组合图表预测项目 公式存储
                parameter.setCustomParam("express", formulaDTO.getExpress());
            }
            // 计算取值范围配置、预测项目维度范围配置及其他参数
            parameter.setCustomParam("computeItemRange", computeItemRange);
            parameter.setCustomParam("subjectIdRange", subjectIdRange);
            parameter.setCustomParam("enableSeniorFunc", false);
            parameter.setCustomParam("id", 0);
            parameter.setCustomParam("model", this.getBodySysId());
            parameter.setCustomParam("editable", true);

            parameter.setCaption(ResManager.loadKDString("维度范围&统计数据设置", "ChartCombinaEditPlugin_7", "tmc-cff-formplugin", new Object[0]));
            parameter.setCloseCallBack(new CloseCallBack(this, "one_series_datasetting_show"));
            this.getView().showForm(parameter);
        }
        // 大于1个系列维度
        if(seriesDimCount >= 2){
            // 查询系列维度
            String prop = "id,cffname,number";
            // Only dimensions of this body system whose numbers are in numberList are loaded. If
            // none match, the method returns without opening a dialog.
            DynamicObjectCollection dimRangeColl = QueryServiceHelper.query("cff_dimension", prop,
                    new QFilter[]{
                            new QFilter("bodysystem", "=",getBodySysId()),
                            new QFilter("number", "in",numberList),
                    });
            if(EmptyUtil.isEmpty(dimRangeColl)){
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("cff_dim_range_config");
            parameter.setCustomParam("bodySys",this.getBodySysId());
            if(EmptyUtil.isNoEmpty(existData)){
                parameter.setCustomParam("seriesConfig",existData);
            }else{
                // With no saved configuration, a default is built: one compute item named "F1"
                // that combines every queried dimension. Example: for numbers [subject, org] it
                // holds one F1 entry with two dimension combinations, each carrying the dimension
                // id and name.
                ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
                List<ChartSeriesEntryDimComputeDTO> dimComputeDTOS = new ArrayList<>(1);
                ChartSeriesEntryDimComputeDTO computeDTO = new ChartSeriesEntryDimComputeDTO();
                computeDTO.setComputeName("F1");
                List<ChartSeriesEntryDimCombinaDTO> dimCombinaDTOS = new ArrayList<>(1);
                for(DynamicObject dim : dimRangeColl){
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
            parameter.setCustomParam("dimInfoNotSame",enableDimInfoDiff);
            parameter.setCustomParam("predictModelId",predictModel.getLong("id"));
            parameter.setCustomParam("subjectIdRange", subjectIdRange);
            parameter.setCustomParam("computeItemRange", computeItemRange);
            parameter.setCustomParam("enableSeniorFunc", false);
            parameter.setCustomParam("id", 0);
            parameter.setCustomParam("model", this.getBodySysId());
            parameter.setCustomParam("editable", true);

            parameter.setCaption(ResManager.loadKDString("维度范围&统计数据设置", "ChartCombinaEditPlugin_7", "tmc-cff-formplugin", new Object[0]));
            parameter.setCloseCallBack(new CloseCallBack(this, "more_series_datasetting_show"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Opens cff_abnormal_condition as a modal that edits a condition formula over the fields of
     * sourceBillId and linkEntity. When conditionJson is empty, the field-node JSON is used as the
     * initial formula. Only the base panel is shown, and the result comes back under callbackId.
     */
    protected void showCondition(String conditionJson, String sourceBillId, String linkEntity, String callbackId) {
        String caption = ResManager.loadKDString("适用条件", "SmartCollectPlanPlugin_02", "tmc-fpm-formplugin", new Object[0]);
        String fieldNodesJson = ExpressionFormUtils.getSourceBillFieldNode(sourceBillId, linkEntity);
        conditionJson = EmptyUtil.isNoEmpty(conditionJson) ? conditionJson : fieldNodesJson;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cff_abnormal_condition");
        showParameter.setCaption(caption);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        showParameter.getCustomParams().put("treenodes", fieldNodesJson);
        showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", false);
        showParameter.getCustomParams().put("SHOW_BASE_PANEL", true);
        showParameter.getCustomParams().put("SHOW_OP_BTN", false);
        showParameter.getCustomParams().put("FORM_TITLE", caption);
        // With a capacity of 2 and a load factor of 1.0, the set holds both entity ids without
        // resizing. When the two ids are equal it holds just one.
        Set<String> selectedEntryEntities = new HashSet<>(2, 1.0F);
        selectedEntryEntities.add(sourceBillId);
        selectedEntryEntities.add(linkEntity);
        showParameter.getCustomParams().put("SELECTABLE_ENTRY_ENTITY", selectedEntryEntities);
        StyleCss css = new StyleCss();
        css.setWidth("780px");
        css.setHeight("300px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // The function-type XML is built once per page and then reused from the view's page cache
        // under "functiontypes".
        String func = this.getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(func)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            func = FunctionTypes.serializeToXML(functionTypes);
            this.getView().getPageCache().put("functiontypes", func);
        }

        showParameter.getCustomParams().put("functiontypes", func);
        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


}

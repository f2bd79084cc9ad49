/*
 * Builds a dialog where each row maps one dimension or forecast-amount metric of the parent's body
 * system to fields of cff_stockbalance, then returns the finished rule to the parent as JSON. On
 * open, the grid is rebuilt from the body system's dimensions. Any settings the parent passed
 * under "parentview.valuematchconfig" are then laid over those rows. The dimension and member-map
 * pickers are filtered by the same body system and by the row's fields, and a picked scheme comes
 * back through closedCallBack. The body system is never stored here; it is read from the parent
 * view on every call.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.cff.common.enums.MatchRuleMatchPropEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.formplugin.basesetting.dto.OpenMatchRuleDTO;
import kd.tmc.cff.utils.MatchRuleUtil;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Serves both as the form plugin and as the BeforeF7SelectListener for the "dimname" and
 * "dimensionmembermap" controls, so beforeF7Select below receives their pre-open events.
 */
public class OpeningMatchRuleEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {


    /**
     * Wires the two F7 listeners during listener registration; initialize below calls the same
     * method.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    @Override
    public void initialize() {
        super.initialize();
        initF7();
    }

    /**
     * Looks up both base-data controls by key and registers this plugin on them; these keys must
     * match the cases handled in beforeF7Select.
     */
    private void initF7() {
        BasedataEdit dimension = this.getView().getControl("dimname");
        dimension.addBeforeF7SelectListener(this);

        BasedataEdit dimMemberMap = this.getView().getControl("dimensionmembermap");
        dimMemberMap.addBeforeF7SelectListener(this);
    }

    /**
     * For a new record, handleEditView builds the rows from the parent's body system; without it
     * the dialog opens with no dimension rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        handleEditView();
    }


    /**
     * Runs the same rebuild after binding, so the rows always reflect the parent's current body
     * system and passed-in rule.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleEditView();
    }

    /**
     * Only the "btnok" operation is intercepted; handleConfirm either cancels it through args
     * after a failed check or returns the rule to the parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()){
            case "btnok" :{
               handleConfirm(args);
            }
            break;
        }
    }

    /**
     * Receives the result of the member-map list opened by beforeSelectDimMemberMap, whose
     * CloseCallBack carries the action id "dimensionmembermap".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();

        switch (actionId) {
            case "dimensionmembermap": {
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnRows = (ListSelectedRowCollection) returnData;
                    // An empty selection, such as closing the list without choosing, leaves the
                    // row's current scheme unchanged.
                    if (returnRows.isEmpty()) {
                        return;
                    }
                    // Batch fill is turned off for this F7, so only the first selected row's
                    // primary key is written into the entry's current row.
                    int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                    getModel().setValue("dimensionmembermap", returnRows.get(0).getPrimaryKeyValue(), entryCurrentRowIndex);
                }
            }
            break;
        }
    }

    /**
     * Reacts only to edits of the two business-field combos; every other property change just
     * passes through to the base class.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "businessbillfield": {
                // 主要业务单据字段发生变化
                checkMainAndSecondBusinessBillFileSame();
                // 校验多对一
                checkMultiRowsMainOrSecondBusinessBillFieldSame(e);
            }
            break;
            case "secondbusinessbill": {
                // 辅助业务单据字段发生变化
                checkMainAndSecondBusinessBillFileSame();
                // Member-map schemes are filtered by the auxiliary field's base-data type in
                // beforeSelectDimMemberMap, so changing that field clears the row's scheme and the
                // user must pick it again.
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                getModel().setValue("dimensionmembermap", null, entryCurrentRowIndex);
            }
            break;
        }
    }

    /**
     * 点击确定按钮
     *
     * @param args 事件
     */
    private void handleConfirm(BeforeDoOperationEventArgs args) {
        // Runs checkEntry first, then turns each row that has a dimension into an
        // OpenMatchRuleDTO. Rows with an empty dimname, such as a metric with no preset
        // forecast-amount member, are skipped without any message.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<OpenMatchRuleDTO> paramList = new ArrayList<>(entryEntity.size());
        // When checkEntry returns true it has already shown a tip and set the cancel flag, so
        // nothing is sent back to the parent.
        if (checkEntry(args, entryEntity)) {
            return;
        }

        for (DynamicObject entry : entryEntity) {
            // 维度
            DynamicObject dimNameObj = entry.getDynamicObject("dimname");
            if (dimNameObj == null) {
                continue;
            }
            // 维度成员
            DynamicObject dimMemberObj = entry.getDynamicObject("dimensionmembermap");
            // 辅助业务单据字段
            String secondBusinessBill = entry.getString("secondbusinessbill");

            OpenMatchRuleDTO dimensionParam = new OpenMatchRuleDTO();

            // 添加维度ID
            dimensionParam.setDimId(dimNameObj.getLong("id"));

            // 根据实体标识来判断是维度还是度量
            boolean isDimension = EmptyUtil.equals(entry.getString("entitytype"), "cff_dimension");

            // Display names come from three places: the CffDimensionEnum name for main dimensions,
            // "cffname" for other dimensions, and "name" for metric rows whose entity type is
            // cff_member.
            if (isDimension) {
                String number = dimNameObj.getString("number");
                if (CffDimensionEnum.isMainDim(number)) {
                    CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(number);
                    dimensionParam.setDimName(dimensionEnum.getName());
                } else {
                    // 维度名称
                    dimensionParam.setDimName(dimNameObj.getString("cffname"));
                }
            } else {
                // 维度名称
                dimensionParam.setDimName(dimNameObj.getString("name"));
            }
            // 映射关系
            dimensionParam.setMapRelation(entry.getString("maprelation"));

            // 业务单据字段
            String businessField = entry.getString("businessbillfield");
            dimensionParam.setBusinessField(businessField);
            // The field's display name is looked up on cff_stockbalance only when a field is
            // chosen; an empty field leaves the name unset in the DTO.
            if (EmptyUtil.isNotEmpty(businessField)) {
                IDataEntityProperty businessFieldProp = MatchRuleUtil.getFieldType(businessField, "cff_stockbalance");
                dimensionParam.setBusinessFieldName(businessFieldProp.getDisplayName().getLocaleValue());
            }

            // 辅助业务单据字段
            dimensionParam.setSecondBusinessField(secondBusinessBill);
            if (EmptyUtil.isNotEmpty(secondBusinessBill)) {
                IDataEntityProperty secondBusinessBillProp = MatchRuleUtil.getFieldType(secondBusinessBill, "cff_stockbalance");
                dimensionParam.setSecondBusinessFieldName(secondBusinessBillProp.getDisplayName().getLocaleValue());
            }

            // A row without a scheme leaves the DTO's member-map id at whatever default the DTO
            // holds.
            if (dimMemberObj != null) {
                dimensionParam.setDimMemberMapId(dimMemberObj.getLong("id"));
            }
            // 维度匹配属性
            dimensionParam.setMatchProp(entry.getString("matchprop"));
            // 实体类型
            dimensionParam.setEntityType(entry.getString("entitytype"));
            paramList.add(dimensionParam);
        }
        // These two keys mirror the "parentview." keys that handleEditView and
        // doGrabDimensionOrDetailField read, so the parent can pass them back when the dialog is
        // next opened.
        Map<String, Object> map = new HashMap<>(2);
        // 规则参数转换成json字符串, 返回父页面
        map.put("returndata.valuematchconfig", SerializationUtils.toJsonString(paramList));
        // Only rows whose entity type is cff_dimension add their ids to the common list; metric
        // rows appear in the JSON rule but not here. For example, rows Org, Currency and one
        // metric give a list of two ids.
        List<Long> dimIds = paramList.stream().filter(i -> EmptyUtil.equals(i.getEntityType(), "cff_dimension"))
                .map(OpenMatchRuleDTO::getDimId)
                .collect(Collectors.toList());
        map.put("returndata.dimcombain.commonlist", SerializationUtils.toJsonString(dimIds));
        getView().returnDataToParent(map);
    }

    /**
     * 校验维度映射字段是否为空
     *
     * @param args        事件
     * @param entryEntity 分录集合
     * @return 校验不通过时为true
     */
    private boolean checkEntry(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        // 维度名称
        StringBuilder mainDimCheckBuilder = new StringBuilder();
        // 第二业务字段
        StringBuilder secondBusinessBillBuilder = new StringBuilder();
        // 维度或者度量类型校验问题
        StringBuilder dimTypeCheckBuilder = new StringBuilder();
        // Two checks stop at the first failing row, each after showing its own tip: a business
        // field shared with another row, and the main-versus-auxiliary check of
        // checkMainAndSecondBusinessBillFileSame. The other three problems are gathered across all
        // rows into name lists joined by "、". Only the first non-empty list is reported, in this
        // order: missing field, missing scheme, type mismatch.
        for (DynamicObject entry : entryEntity) {
            // 维度
            DynamicObject dimNameObj = entry.getDynamicObject("dimname");
            if (dimNameObj == null) {
                continue;
            }
            // 业务单据字段
            String businessFieldName = entry.getString("businessbillfield");
            // 首先校验多个维度主属性或者辅助属性是否存在相同情况
            boolean fieldIsUnique = doCheckMultiRowsSame("businessbillfield", businessFieldName, entry);
            if (!fieldIsUnique) {
                // 阻断
                args.setCancel(true);
                return true;
            }

            // 检查主业务字段是否与辅助业务字段相同
            boolean mainAndSecondFieldDiffer = checkMainAndSecondBusinessBillFileSame();
            if (!mainAndSecondFieldDiffer) {
                args.setCancel(true);
                return true;
            }

            // 根据实体标识来判断是维度还是度量
            boolean isDimension = EmptyUtil.equals(entry.getString("entitytype"), "cff_dimension");

            // 如果业务字段为空校验业务字段
            if (isDimension) {
                String dimType = dimNameObj.getString("number");
                CffDimensionEnum dimsionByNumber = CffDimensionEnum.getDimsionByNumber(dimType);
                if (CffDimensionEnum.isMainDim(dimsionByNumber) && EmptyUtil.isEmpty(businessFieldName)) {
                    mainDimCheckBuilder.append("“").append(dimsionByNumber.getName()).append("”").append("、");
                }
            } else {
                if (EmptyUtil.isEmpty(businessFieldName)) {
                    mainDimCheckBuilder.append("“").append(dimNameObj.getString("name")).append("”").append("、");
                }
            }

            // 如果度量指标对应得字段类型不为金额类型，提示
            if (!isDimension && EmptyUtil.isNotEmpty(businessFieldName)) {
                IDataEntityProperty property = MatchRuleUtil.getFieldType(businessFieldName, "cff_stockbalance");
                if (!(property instanceof AmountProp)) {
                    dimTypeCheckBuilder.append("“").append(dimNameObj.getString("name")).append("”").append("、");
                }
            }
            // 如果维度为期间 检查业务字段对应得类型是否为日期类型
            if (isDimension && EmptyUtil.isNotEmpty(businessFieldName)) {
                String dimType = dimNameObj.getString("number");
                CffDimensionEnum dimensionEnum = CffDimensionEnum.getDimsionByNumber(dimType);
                boolean period = CffDimensionEnum.PERIOD == dimensionEnum;
                IDataEntityProperty property = MatchRuleUtil.getFieldType(businessFieldName, "cff_stockbalance");
                if (period && !(property instanceof DateTimeProp)) {
                    dimTypeCheckBuilder.append("“").append(dimensionEnum.getName()).append("”").append("、");
                }
            }

            DynamicObject dimMemberObj = entry.getDynamicObject("dimensionmembermap");
            // 辅助业务单据字段
            String secondBusinessBill = entry.getString("secondbusinessbill");
            // Choosing an auxiliary field makes a member-map scheme mandatory for that row; the
            // tip names the row by "cffname".
            if (EmptyUtil.isNotEmpty(secondBusinessBill) && Objects.isNull(dimMemberObj)) {
                secondBusinessBillBuilder.append("“").append(dimNameObj.getString("cffname")).append("”").append("、");
            }
        }
        // deleteCharAt drops the trailing "、". For example, rows Org and Currency both lacking a
        // field build "“Org”、“Currency”、", which reaches the tip as "“Org”、“Currency”".
        if (mainDimCheckBuilder.length() > 0) {
            // 去除最后一个特殊字符
            mainDimCheckBuilder.deleteCharAt(mainDimCheckBuilder.length() - 1);
            getView().showTipNotification(String.format(ResManager.loadKDString("保存失败。请填写%1$s维度映射匹配的业务单据字段。", "OpeningMatchRuleEdit_1", "tmc-cff-formplugin"), mainDimCheckBuilder));
            args.setCancel(true);
            return true;
        }

        if (secondBusinessBillBuilder.length() > 0) {
            // 去除最后一个特殊字符
            secondBusinessBillBuilder.deleteCharAt(secondBusinessBillBuilder.length() - 1);
            getView().showTipNotification(String.format(ResManager.loadKDString("保存失败。维度%s启用辅助业务单据字段匹配，维度成员映射方案不允许为空。", "OpeningMatchRuleEdit_2", "tmc-cff-formplugin"), secondBusinessBillBuilder));
            args.setCancel(true);
            return true;
        }

        if (dimTypeCheckBuilder.length() > 0) {
            // 去除最后一个特殊字符
            dimTypeCheckBuilder.deleteCharAt(dimTypeCheckBuilder.length() - 1);
            getView().showTipNotification(String.format(ResManager.loadKDString("保存失败。请检查%1$s对应的业务单据字段配置，确保二者数据类型一致。", "OpeningMatchRuleEdit_3", "tmc-cff-formplugin"), dimTypeCheckBuilder));
            args.setCancel(true);
            return true;
        }
        // A false result means every row passed, so the operation continues and handleConfirm
        // serialises the rows.
        return false;
    }

    /**
     * 单据表体编辑界面赋值
     */
    private void handleEditView() {
        // Rebuilds the grid only when the dialog was opened with custom params and the parent has
        // a body system; otherwise the existing rows are kept.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        DynamicObject bodySystemObject = getBodySystemObject();
        if (Objects.isNull(bodySystemObject)) {
            return;
        }

        // 维度带出
        doGrabDimensionOrDetailField(bodySystemObject);

        // Without a saved rule from the parent, the default rows just built by
        // doGrabDimensionOrDetailField remain as they are.
        Object callbackColumn = customParams.get("parentview.valuematchconfig");
        if (EmptyUtil.isEmpty(callbackColumn)) {
            return;
        }
        // 解析父页面传入的规则参数
        List<OpenMatchRuleDTO> openMatchRuleDTOS = SerializationUtils.fromJsonStringToList(callbackColumn.toString(), OpenMatchRuleDTO.class);
        // Keyed by dimension id. Two DTOs with the same id would make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, OpenMatchRuleDTO> matchIdMap = openMatchRuleDTOS.stream().collect(Collectors.toMap(OpenMatchRuleDTO::getDimId, Function.identity()));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // index counts only the rows that are kept, so after each removal it still equals the
        // row's position in the grid, and the member-map id lands on the right row.
        int index = 0;
        for (Iterator<DynamicObject> iterator = entryEntity.iterator(); iterator.hasNext(); ) {
            DynamicObject entry = iterator.next();
            // 维度
            DynamicObject dimNameObj = entry.getDynamicObject("dimname");
            // Rows with no dimension, and rows whose dimension is absent from the saved rule, are
            // removed through the iterator, so the grid shows only what the parent's rule
            // contains.
            if (dimNameObj == null) {
                iterator.remove();
                continue;
            }
            // 维度id
            long dimId = dimNameObj.getLong("id");
            OpenMatchRuleDTO openMatchRuleDTO = matchIdMap.get(dimId);
            if (EmptyUtil.isEmpty(openMatchRuleDTO)) {
                iterator.remove();
                continue;
            }
            // Four values are written straight onto the entry object, while the member-map id goes
            // through the model by row index, which is why index must track the kept rows.
            entry.set("matchprop", openMatchRuleDTO.getMatchProp());
            entry.set("businessbillfield", openMatchRuleDTO.getBusinessField());
            entry.set("maprelation", openMatchRuleDTO.getMapRelation());
            entry.set("secondbusinessbill", openMatchRuleDTO.getSecondBusinessField());
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "dimensionmembermap", openMatchRuleDTO.getDimMemberMapId(), index);
            index++;
        }
    }

    /**
     * 添加额外维度行
     *
     * @param bodySystemObject 体系
     */
    private void doGrabDimensionOrDetailField(DynamicObject bodySystemObject) {
        // Queries every cff_dimension of the body system except those in the parent's common list,
        // clears the grid, and reloads the field combos. It then adds one row per dimension in the
        // order given by getScoreByDimensionType.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 体系
        Long bodySysPkValue = Objects.isNull(bodySystemObject) ? 0L : bodySystemObject.getLong("id");
        // 体系维度
        QFilter qFilter = new QFilter("bodysystem", "=", bodySysPkValue);

        // 排除父页面传入的维度
        String dimIdList = (String) customParams.getOrDefault("parentview.dimcombain.commonlist", "");
        // The common list is the JSON array of ids that handleConfirm builds; when present, those
        // dimensions are left out with "not in". For example, "[101,102]" excludes dimensions 101
        // and 102.
        if (EmptyUtil.isNotEmpty(dimIdList)) {
            List<Long> ids = SerializationUtils.fromJsonStringToList(dimIdList, Long.class);
            if (CollectionUtils.isNotEmpty(ids)) {
                qFilter.and(new QFilter("id", "not in", ids));
            }
        }

        DynamicObjectCollection dimensionColl = QueryServiceHelper.query("cff_dimension", "id,number,basedata",
                new QFilter[]{qFilter});
        // All rows are deleted first, so any unsaved edits in the grid are lost whenever the view
        // is rebuilt.
        IDataModel model = getModel();
        // 删除所有行
        model.deleteEntryData("entryentity");

        // 初始化业务单据字段下拉项
        initBillBodySelectControl();

        // Subject dimensions never get a row. Stream.sorted is stable on this ordered stream, so
        // dimensions with equal scores, such as two custom ones, keep the query's order.
        dimensionColl.stream().filter(i -> !EmptyUtil.equals(i.getString("basedata"), CffDimensionEnum.SUBJECT.getNumber()))
                .sorted(Comparator.comparing(o -> getScoreByDimensionType(o.getString("basedata")))).forEach(this::setDimensionOrDetailField);
    }

    /**
     * 获取维度类型顺序号
     *
     * @param type 类型
     * @return 顺序号
     */
    public static int getScoreByDimensionType(String type) {
        // Lower scores sort first: org 1, currency 20, period 30, subject 40, company and
        // settlement 50, custom 60, metric 100. A basedata number that DimsionEnums cannot resolve
        // makes requireNonNull throw NullPointerException before the switch.
        DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(type);
        switch (Objects.requireNonNull(dimsionEnums)) {
            case ORG:
                return 1;
            case CURRENCY:
                return 20;
            case CUSTOM:
                return 60;
            case PERIOD:
                return 30;
            case SUBJECT:
                return 40;
            case COMPANY:
            case SETLTMENT:
                return 50;
            case METRIC:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * 赋值维度行 和 纯度量行
     */
    private void setDimensionOrDetailField(DynamicObject dimension) {
        // Appends one row and fills its defaults. Metric dimensions become cff_member rows and
        // return early; every other dimension becomes a cff_dimension row.
        IDataModel model = getModel();
        int newEntryRow = model.createNewEntryRow("entryentity");
        String baseData = dimension.getString("basedata");
        boolean isMetric = EmptyUtil.equals(baseData, DimsionEnums.METRIC.getNumber());
        // entitytype later decides how the row is named and validated: "cff_dimension" rows are
        // treated as dimensions, and all others as metrics.
        String entityCode = isMetric ? "cff_member" : "cff_dimension";

        // 实体类型
        TmcViewInputHelper.setValWithoutDataChanged(model, "entitytype", entityCode, newEntryRow);
        // The metric row's dimname is the first cff_member of this body system under this
        // dimension whose preset type is the forecast amount. If none is found, dimname stays
        // empty and handleConfirm skips the row.
        if (isMetric) {
            DynamicObject bodySystemObject = getBodySystemObject();
            // The primary key is cast to Long, so the body system's key must be a Long for this
            // cast to succeed.
            Long bodySysPkValue = Objects.isNull(bodySystemObject) ? Long.valueOf(0L) : (Long) bodySystemObject.getPkValue();
            // 获取方案ID
            QFilter qFilter = new QFilter("bodysystem", "=", bodySysPkValue);
            qFilter.and(new QFilter("dimension.id", "=", dimension.getLong("id")));
            qFilter.and(new QFilter("metricpresettype", "=", TemplateMetricType.FORECAST_AMT.getCode()));
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityCode, new QFilter[]{qFilter}, null, -1);
            if (CollectionUtils.isNotEmpty(ids)) {
                TmcViewInputHelper.setValWithoutDataChanged(model, "dimname", ids.get(0), newEntryRow);
            }

            // 映射关系默认精确值
            TmcViewInputHelper.setValWithoutDataChanged(model, "maprelation", MatchRuleMapRelationEnum.EQUALS.getCode(), newEntryRow);
            // 度量不录入维度成员属性
            TmcViewInputHelper.setValWithoutDataChanged(model, "matchprop", "", newEntryRow);
            // 业务字段默认余额
            TmcViewInputHelper.setValWithoutDataChanged(model, "businessbillfield", "balance", newEntryRow);
            // 置灰辅助业务单据字段
            getView().setEnable(Boolean.FALSE, newEntryRow, "secondbusinessbill");
            // 置灰维度成员
            getView().setEnable(Boolean.FALSE, newEntryRow, "dimensionmembermap");
            // 置灰维度成员属性
            getView().setEnable(Boolean.FALSE, newEntryRow, "matchprop");
            // This early return keeps metric rows from receiving the dimension defaults below.
            return;
        }
        // 维度名称
        TmcViewInputHelper.setValWithoutDataChanged(model, "dimname", dimension.getLong("id"), newEntryRow);
        // 映射关系
        boolean isPeriod = EmptyUtil.equals(dimension.getString("basedata"), DimsionEnums.PERIOD.getNumber());
        // "映射关系默认精确值，期间维度默认包含"
        String mapRelation = isPeriod ? MatchRuleMapRelationEnum.CONTAINS.getCode() : MatchRuleMapRelationEnum.EQUALS.getCode();
        // Period dimensions default to CONTAINS and all others to EQUALS. For example, an org
        // dimension gets EQUALS.
        TmcViewInputHelper.setValWithoutDataChanged(model, "maprelation", mapRelation, newEntryRow);
        // 维度成员属性：组织和币别默认为编码，期间不录入，其他默认为名称
        TmcViewInputHelper.setValWithoutDataChanged(model, "matchprop", getMatchPropValue(dimension), newEntryRow);

        // 置灰不可录入的字段
        disableEntryField(dimension, newEntryRow);

        // 业务单据字段对应关系默认匹配
        if (EmptyUtil.equals(baseData, DimsionEnums.ORG.getNumber())) {
            // 组织 org
            TmcViewInputHelper.setValWithoutDataChanged(model, "businessbillfield", "org", newEntryRow);
        } else if (EmptyUtil.equals(baseData, DimsionEnums.CURRENCY.getNumber())) {
            // 币别 currency
            TmcViewInputHelper.setValWithoutDataChanged(model, "businessbillfield", "currency", newEntryRow);
        } else if (EmptyUtil.equals(baseData, DimsionEnums.PERIOD.getNumber())) {
            // 期间 bizdate
            TmcViewInputHelper.setValWithoutDataChanged(model, "businessbillfield", "bizdate", newEntryRow);
        }
    }

    /**
     * 设置录入项焕灰
     *
     * @param dimension     维度
     * @param newEntryRow   行
     */
    private void disableEntryField(DynamicObject dimension, int newEntryRow) {
        // 维度类型
        String dimType = dimension.getString("basedata");
        // 期间类型和度量类型不录入辅助业务字段
        if (EmptyUtil.equals(dimType, DimsionEnums.PERIOD.getNumber()) || EmptyUtil.equals(dimType, DimsionEnums.METRIC.getNumber())) {
            // 置灰辅助业务单据字段
            getView().setEnable(Boolean.FALSE, newEntryRow, "secondbusinessbill");
        }

        // 维度类型不允许维度成员映射时置灰
        boolean match = MatchRuleUtil.ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET.contains(dimType);
        // Only dimension types in MatchRuleUtil.ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET keep
        // the member-map and member-attribute fields editable; for the rest both are disabled on
        // this row.
        if (!match) {
            // 置灰维度成员
            getView().setEnable(Boolean.FALSE, newEntryRow, "dimensionmembermap");
            // 置灰维度成员属性
            getView().setEnable(Boolean.FALSE, newEntryRow, "matchprop");
        }
    }

    /**
     * 默认赋值维度成员属性字段
     *
     * @param currentDimension 维度
     */
    private String getMatchPropValue(DynamicObject currentDimension) {
        // Starts from NAME and overrides it: period and metric get an empty code, while org and
        // currency get NUMBER. The two ifs test different types, so their order never changes the
        // result. For example, a currency dimension yields NUMBER.
        String dimType = currentDimension.getString("basedata");
        String matchProp = MatchRuleMatchPropEnum.NAME.getCode();
        boolean isPeriod = EmptyUtil.equals(dimType, DimsionEnums.PERIOD.getNumber());
        boolean isMetric = EmptyUtil.equals(dimType, DimsionEnums.METRIC.getNumber());
        boolean isOrg = EmptyUtil.equals(dimType, DimsionEnums.ORG.getNumber());
        boolean isCurrency = EmptyUtil.equals(dimType, DimsionEnums.CURRENCY.getNumber());
        if (isPeriod || isMetric) {
            // 期间类型和度量作为维度时不录入维度成员属性匹配
            matchProp = "";
        }
        if (isOrg || isCurrency) {
            // 维度基础类型为组织或者币别 维度映射属性默认为编码
            matchProp = MatchRuleMatchPropEnum.NUMBER.getCode();
        }
        return matchProp;
    }

    /**
     * 获取选择的体系
     *
     * @return bodySystem
     */
    private DynamicObject getBodySystemObject() {
        // The body system lives only in the parent form's "bodysys" field. Null is returned when
        // there is no parent view or the field is empty, and every caller checks for that.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        DynamicObject system = (DynamicObject) parentView.getModel().getValue("bodysys");
        if (Objects.isNull(system)) {
            return null;
        }
        return system;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the key of the control that raised the event; the keys match those
        // registered in initF7.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "dimname": {
                beforeSelectDimName(evt);
            }
            break;
            case "dimensionmembermap": {
                beforeSelectDimMemberMap(evt);
            }
            break;
        }
    }

    /**
     * 维度映射方案
     *
     * @param evt 事件
     */
    private void beforeSelectDimMemberMap(BeforeF7SelectEvent evt) {
        // Opens the scheme list only once a body system and the row's business field are set; each
        // missing prerequisite shows a tip and cancels the F7.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject bodySys = getBodySystemObject();
        if (bodySys == null) {
            getView().showTipNotification(ResManager.loadKDString(
                    "请选择基本信息>体系。", "MatchRuleEdit_4", "tmc-fpm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject currentRowDynamicObject = getCurrentRowDynamicObject();
        // 业务单据字段
        String entryBusinessBillField = currentRowDynamicObject.getString("businessbillfield");
        if (EmptyUtil.isEmpty(entryBusinessBillField)) {
            getView().showTipNotification(ResManager.loadKDString(
                    "请选择业务单据字段。", "MatchRuleEdit_5", "tmc-fpm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject dimObj = currentRowDynamicObject.getDynamicObject("dimname");
        // The base filter limits schemes to this body system, the row's dimension and enabled
        // schemes; the conditions below narrow it further.
        QFilter qFilter = new QFilter("bodysysmanage", "=", bodySys.getPkValue());
        String businessBill = "cff_stockbalance";

        // 获取业务单据字段
        IDataEntityProperty entryBusinessBillFieldType = MatchRuleUtil.getFieldType(entryBusinessBillField, businessBill);
        // When the business field is a base-data property, only schemes built on the same
        // base-data entity are offered; for other field types no base-data condition is added.
        if (Objects.nonNull(entryBusinessBillFieldType) && BasedataProp.class.isAssignableFrom(entryBusinessBillFieldType.getClass())) {
            // 业务单据参数字段基础资料实体标识
            String baseEntityId = ((BasedataProp) entryBusinessBillFieldType).getBaseEntityId();
            qFilter.and("bizbasedata", "=", baseEntityId);
        }
        qFilter.and(new QFilter("dimension", "=", dimObj.getLong("id")));
        qFilter.and(new QFilter("enable", "=", "1"));

        // 获取辅助业务单据字段
        String entrySecondBusinessBill = currentRowDynamicObject.getString("secondbusinessbill");
        // When an auxiliary field is chosen, only schemes flagged to use auxiliary base data are
        // listed. These are further narrowed by the auxiliary field's base-data entity when it has
        // one.
        if (EmptyUtil.isNotBlank(entrySecondBusinessBill)) {
            qFilter.and(new QFilter("useassistbasedata", "=", "1"));
            IDataEntityProperty entrySecondBusinessBillFieldType = MatchRuleUtil.getFieldType(entrySecondBusinessBill, businessBill);
            if (Objects.nonNull(entrySecondBusinessBillFieldType) && BasedataProp.class.isAssignableFrom(entrySecondBusinessBillFieldType.getClass())) {
                // 业务单据参数字段基础资料实体标识
                String baseEntityId = ((BasedataProp) entrySecondBusinessBillFieldType).getBaseEntityId();
                qFilter.and("assistbizbasedata", "=", baseEntityId);
            }
        }
        // F7单选
        BasedataEdit basedataEdit = this.getView().getControl("dimensionmembermap");
        // Single selection matches closedCallBack, which reads only the first returned row.
        basedataEdit.setF7BatchFill(false);
        // 添加关闭动作
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimensionmembermap"));
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取当前选择行对象
     *
     * @return dynamicObject
     */
    private DynamicObject getCurrentRowDynamicObject() {
        // Returns the entry at the model's current row index; no bounds check is made, so a row
        // must be current.
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        return entryEntity.get(entryCurrentRowIndex);
    }

    private void beforeSelectDimName(BeforeF7SelectEvent evt) {
        // Restricts the dimension picker to the parent's body system and refuses to open when none
        // is chosen.
        DynamicObject system = getBodySystemObject();
        if (system == null) {
            getView().showTipNotification(ResManager.loadKDString(
                    "请选择基本信息>体系。", "MatchRuleEdit_4", "tmc-fpm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter("bodysystem", "=", system.getPkValue());
        showParam.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 检查主业务字段与辅助业务字段是否相同
     *
     * @return false 相同不可触发， true 不同可以触发
     */
    private boolean checkMainAndSecondBusinessBillFileSame() {
        // Checks only the entry's current row. The tip names the dimension by "cffname" for
        // dimension rows or "name" for metric rows. For example, main "currency" with auxiliary
        // "currency" returns false, and a blank on either side returns true.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        String businessBillField = dynamicObject.getString("businessbillfield");
        String secondBusinessBillField = dynamicObject.getString("secondbusinessbill");
        DynamicObject dimObj = dynamicObject.getDynamicObject("dimname");
        boolean isDimension = EmptyUtil.equals(dynamicObject.getString("entitytype"), "cff_dimension");
        String name = isDimension ? dimObj.getString("cffname") : dimObj.getString("name");
        if (EmptyUtil.isNotBlank(businessBillField) && EmptyUtil.isNotBlank(secondBusinessBillField) &&
                EmptyUtil.equals(businessBillField, secondBusinessBillField)) {
            // 提示
            getView().showTipNotification(
                    ResManager.loadKDString("%s对应的业务单据字段与辅助业务字段选项不可相同。", "MatchRuleEdit_6", "tmc-fpm-formplugin", new Object[]{name}));
            return false;
        }
        return true;
    }


    /**
     * 多行维度映射业务单据字段不允许存在多对一配置
     *
     * @param e PropertyChangedArgs
     */
    private void checkMultiRowsMainOrSecondBusinessBillFieldSame(PropertyChangedArgs e) {
        // Uses the first change's new value and the current row. Only the tip is shown; the
        // boolean result is discarded, so the edit itself stays in place.
        ChangeData[] changeSet = e.getChangeSet();
        // A missing or empty change set leaves nothing to compare.
        if (Objects.isNull(changeSet) || changeSet.length == 0) {
            return;
        }
        // 业务字段变更后的数据
        Object newValue = changeSet[0].getNewValue();
        String fieldName = e.getProperty().getName();
        doCheckMultiRowsSame(fieldName, newValue, getCurrentRowDynamicObject());
    }

    /**
     * 是否有相同
     *
     * @param fieldName     字段标识
     * @param value         元素值
     * @param dynamicObject entry
     * @return true 无存在多对一为false
     */
    private boolean doCheckMultiRowsSame(String fieldName, Object value, DynamicObject dynamicObject) {

        // Null or blank values never count as duplicates, so several rows may have no business
        // field at once.
        if (Objects.isNull(value)) {
            return true;
        }

        if (EmptyUtil.isBlank(value.toString())) {
            return true;
        }
        DynamicObject currentDimObj = dynamicObject.getDynamicObject("dimname");
        boolean isDimension = EmptyUtil.equals(dynamicObject.getString("entitytype"), "cff_dimension");
        String name = isDimension ? currentDimObj.getString("cffname") : currentDimObj.getString("name");
        //  查看所有行是否有相同值
        // 主业务单据字段，是否有多个维度选择相同个主业务单据字段
        DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity("entryentity");
        // 收集映射同一个业务单据字段的维度名称
        StringBuilder colBuilder = new StringBuilder();
        // The message starts with the checked row's name and then appends every other row holding
        // the same value. For example, if Org and Company both map "org", checking Org builds
        // "“Org”、“Company”" and returns false.
        colBuilder.append("“").append(name).append("”");
        boolean showMessage = false;
        for (DynamicObject entryDynamicObject : entryEntityCollection) {
            // Reference comparison skips only the checked row itself; another row with equal
            // content is still compared.
            if (dynamicObject == entryDynamicObject) {
                continue;
            }
            Object entryBusinessBillField = entryDynamicObject.get(fieldName);
            // value.equals compares against the raw stored field, so a stored value of a different
            // type never counts as a match.
            if (!value.equals(entryBusinessBillField)) {
                continue;
            }
            DynamicObject dimObj = entryDynamicObject.getDynamicObject("dimname");
            boolean entryIsDimension = EmptyUtil.equals(entryDynamicObject.getString("entitytype"), "cff_dimension");
            String dimName = entryIsDimension ? dimObj.getString("cffname") : dimObj.getString("name");
            colBuilder.append("、").append("“").append(dimName).append("”");
            showMessage = true;
        }

        if (!showMessage) {
            return true;
        }
        // 弹出提示信息
        getView().showTipNotification(String.format(ResManager.loadKDString("保存失败。维度与业务单据的映射关系不允许出现多对一，请检查%1$s对应的业务单据字段配置。", "OpeningMatchRuleEdit_4", "tmc-cff-formplugin"), colBuilder));
        return false;
    }

    private void initBillBodySelectControl() {
        // Fills the combos only when a body system is chosen; with none, both combos keep their
        // previous items.
        if (Objects.isNull(getBodySystemObject())) {
            return;
        }

        // 业务单据与关联实体均为 cff_stockbalance
        String businessBill = "cff_stockbalance";
        String linkEntityType = "cff_stockbalance";
        // The same entity id is passed as both the bill and its link entity.
        initBillBusinessFieldComboEditControl(businessBill, linkEntityType);
    }

    /**
     * 初始化 控件集合
     *
     * @param businessBill   businessBillName
     * @param linkEntityType entityType
     */
    private void initBillBusinessFieldComboEditControl(String businessBill, String linkEntityType) {
        // Builds the item lists for the main and auxiliary business-field combos from the bill's
        // field list.
        ComboEdit businessBillComboEdit = getControl("businessbillfield");
        ComboEdit secondBusinessBillComboEdit = getControl("secondbusinessbill");
        if (Objects.isNull(getBodySystemObject())) {
            return;
        }

        // An empty bill id, or a link entity the bill does not contain, leaves both combos with no
        // items.
        if (EmptyUtil.isEmpty(businessBill)) {
            businessBillComboEdit.setComboItems(Collections.emptyList());
            secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        if (!allEntities.containsKey(linkEntityType)) {
            businessBillComboEdit.setComboItems(Collections.emptyList());
            secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
            return;
        }

        // 判断实体是主表单 还是 分录表单
        boolean needEntry = !(allEntities.get(linkEntityType) instanceof BillEntityType);
        // needEntry is true when the link entity is not the bill's main entity. In that case the
        // linked entry's properties are collected so they can be shown with an entry prefix.
        Map<String, EntryProp> entryPropMap = needEntry ? getEntryPropMap(dataEntityType, linkEntityType)
                : Collections.emptyMap();

        // 收集字段，需要分录时包含分录属性
        Map<String, LocaleString> fieldColumn = getFields(businessBill, needEntry);
        // 所有分录的属性名集合
        Set<String> entryPropSet = dataEntityType.getProperties().stream()
                .filter(property -> EntryProp.class.isAssignableFrom(property.getClass()))
                .map(property -> (EntryProp) property).flatMap(entryProp -> entryProp.getDynamicCollectionItemPropertyType().getProperties()
                        .stream()).map(IMetadata::getName).collect(Collectors.toSet());

        List<ComboItem> businessBillComboItemList = new ArrayList<>(fieldColumn.size());
        List<ComboItem> secondBusinessBillComboItemList = new ArrayList<>(fieldColumn.size());
        StringBuilder sb = new StringBuilder();
        // Fields that belong to an entry other than the linked one are skipped. Fields of the
        // linked entry get the key "entry.field" and a prefixed caption, and all others are kept
        // as they are. For example, field "amount" of linked entry "detail" becomes key
        // "detail.amount".
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            // 跳过非关联分录的分录属性
            if (entryPropSet.contains(key) && !entryPropMap.containsKey(key)) {
                continue;
            }
            if (entryPropMap.containsKey(key)) {
                // 关联分录属性加分录前缀
                EntryProp entryProp = entryPropMap.get(key);
                key = sb.append(entryProp.getName()).append(".").append(key).toString();
                // The builder is cleared straight away so it starts empty for getFullDisplayName
                // and the next pass.
                sb.delete(0, sb.length());
                // 拼接分录显示名
                displayName = getFullDisplayName(displayName, entryProp.getDisplayName(), sb);
            }

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(displayName);
            comboItem.setValue(key);

            // The same ComboItem instance goes into both lists, so both combos always offer
            // identical keys and captions.
            businessBillComboItemList.add(comboItem);
            secondBusinessBillComboItemList.add(comboItem);
        }

        businessBillComboEdit.setComboItems(businessBillComboItemList);
        secondBusinessBillComboEdit.setComboItems(secondBusinessBillComboItemList);
    }

    /**
     * 属性重复时获取全量属性值
     *
     * @param simpleDisplayName 实体属性名字
     * @param entryDisplayName  分录属性名字
     * @param sb                StringBuilder
     * @return 分录属性拼接词条
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        // Copies the field's display name, then, for each language in the entry's display name,
        // replaces it with "entry.field". Languages present only in the field name stay unchanged,
        // and a language missing from it yields "entry." with an empty tail. For example, entry
        // "Detail" and field "Amount" give "Detail.Amount".
        sb.delete(0, sb.length());
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            // 语言类型
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);

            if (Objects.isNull(displayNameSimple)) {
                displayNameSimple = "";
            }

            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            sb.delete(0, sb.length());
        }
        return displayName;
    }

    /**
     * 获取所有字段
     *
     * @param businessBill 单据标识
     * @param needEntry    是否需要分录属性
     * @return Map<String, LocaleString>
     */
    private Map<String, LocaleString> getFields(String businessBill, boolean needEntry) {
        // With needEntry, the helper's full field list is returned; otherwise only keys that are
        // fields of the bill's own main entity remain.
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true);
        if (needEntry) {
            return fieldColumn;
        } else {
            // 排除分录属性
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
            Set<String> keySet = dataEntityType.getAllEntities().get(businessBill).getFields().keySet();
            // Collectors.toMap makes no ordering guarantee, so the combo order need not follow the
            // helper's order.
            return fieldColumn.entrySet()
                    .stream()
                    .filter(entry -> keySet.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }

    /**
     * 获取分录属性实体标识对应分录属性映射
     *
     * @param dataEntityType 单据实体类型
     * @param linkEntityType 链接实体类型标识
     * @return Map<String, EntryProp>
     */
    private Map<String, EntryProp> getEntryPropMap(MainEntityType dataEntityType, String linkEntityType) {
        // Maps each property name of the entry named linkEntityType to that entry. Only the first
        // matching entry is used, and when none matches an empty map is returned.
        Map<String, EntryProp> entryPropMap = new HashMap<>(64);
        List<IDataEntityProperty> entryPropList = dataEntityType.getProperties()
                .stream()
                .filter(property -> EntryProp.class.isAssignableFrom(property.getClass()))
                .collect(Collectors.toList());

        for (IDataEntityProperty iDataEntityProperty : entryPropList) {
            EntryProp entryProp = (EntryProp) iDataEntityProperty;
            if (EmptyUtil.equals(linkEntityType, entryProp.getName())) {
                // Collectors.toMap throws IllegalStateException if two properties in that entry
                // share a name.
                entryPropMap.putAll(entryProp.getDynamicCollectionItemPropertyType()
                        .getProperties()
                        .stream()
                        .map(IMetadata::getName)
                        .collect(Collectors.toMap(name -> name, name -> entryProp)));
                break;
            }
        }
        return entryPropMap;
    }

}

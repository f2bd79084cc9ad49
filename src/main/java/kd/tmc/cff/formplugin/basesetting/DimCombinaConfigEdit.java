/*
 * Backs a dialog that edits a dimension combination, a list of entry rows that each pair a
 * dimension with one of its members. The plugin registers itself as the F7 before/after listener
 * on the dimension and member fields, so each lookup is filtered by the parent form's bodysys
 * value and by the rows already filled. On opening it either rebuilds the rows from a combination
 * the parent passed in or seeds row 0 with a default dimension, and locks row 0's dimension in
 * both cases. The member field stays disabled on a row until a dimension is picked, and the btnok
 * operation checks the rows and returns them as JSON to the parent view.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.PeriodDirectionEnum;
import kd.tmc.cff.common.enums.WaysEnum;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.cff.formplugin.basesetting.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 维度组合配置：选择维度及维度成员，并将结果返回父页面
 **/
public class DimCombinaConfigEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, AfterF7SelectListener{
    /**
     * Registers the F7 listeners as the view's controls become available; initialize does the
     * same, so whichever hook runs wires both fields.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        initF7();
    }

    @Override
    public void initialize() {
        super.initialize();
        initF7();
    }

    /**
     * Both fields share this plugin as listener, so beforeF7Select and afterF7Select tell them
     * apart by control key.
     */
    private void initF7(){
        BasedataEdit dimension = this.getView().getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        dimension.addAfterF7SelectListener(this);
        BasedataEdit dimensionMembers = this.getView().getControl("member");
        dimensionMembers.addBeforeF7SelectListener(this);
        dimensionMembers.addAfterF7SelectListener(this);
    }

    /**
     * Without custom params the entry is left as the platform created it, with no default
     * dimension and no rows restored.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if(MapUtils.isEmpty(customParams)){
            return;
        }
        handleEditView(customParams);
    }

    /**
     * 对于维度成员进行设置
     * 修改维度时要清空维度成员
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so the row index and values come from
        // the first changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        if(Objects.equals(newVal,oldVal)){
            return;
        }
        String fieldKey = e.getProperty().getName();
        switch (fieldKey){
            case "dimension":
                // Clearing the member on any dimension change keeps a member from pointing at a
                // dimension it does not belong to.
                this.getModel().setValue("member",null,rowIndex);
                // Clearing the dimension also disables the member cell; a new value does not
                // re-enable it here, which is left to afterF7Select.
                if (EmptyUtil.isEmpty(newVal)){
                    this.getView().setEnable(false,rowIndex,new String[]{"member"});
                }
                break;
            default:
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dimension lookups list dimensions of the parent's body system, minus excluded numbers
        // and dimensions already used in other rows.
        String key = ((Control) evt.getSource()).getKey();
        if(StringUtils.equals(key,"dimension")){
            // 获取父页面的体系
            DynamicObject system = getBodySystemObject();
            // Without a parent view or bodysys no filter is set and the lookup opens unfiltered.
            if(system == null){
                return;
            }
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = new QFilter("bodysystem","=",system.getPkValue());
            List<String> numberList = new ArrayList<>();
            // 排除组织、期间、指标维度
            numberList.add(DimsionEnums.ORG.getNumber());
            numberList.add(DimsionEnums.PERIOD.getNumber());
            numberList.add(DimsionEnums.METRIC.getNumber());


            QFilter numberFilter = new QFilter("number","not in",numberList);
            // 添加一个过滤条件
            qFilter.and(numberFilter);


            // The opener may pass an extra filter as a serialized QFilter under filterstr, which
            // is ANDed onto the body-system filter.
            Object filterStr = getView().getFormShowParameter().getCustomParams().get("filterstr");
            if(EmptyUtil.isNoEmpty(filterStr)){
                qFilter.and(SerializationUtils.fromJsonString(filterStr.toString(), QFilter.class));
            }


            // 从现金流量页面打开
            if(EmptyUtil.isNoEmpty(getView().getFormShowParameter().getCustomParams().get("fromcashflow"))){
                // When opened with a non-empty fromcashflow param, org, subject and period numbers
                // are also filtered out by number.
                List<String> blackDim = Arrays.asList(DimsionEnums.ORG.getNumber(),
                        DimsionEnums.SUBJECT.getNumber() , DimsionEnums.PERIOD.getNumber());
                //不能选择的维度
                qFilter.and(new QFilter("number", "not in", blackDim));
            }else{
                // 币别维度也排除
                qFilter.and(new QFilter("number", "!=", DimsionEnums.CURRENCY.getNumber()));
            }

            // 排除分录中已选的维度
            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("entryentity");
            // With no entry rows there is nothing to exclude, so only the body-system and number
            // filters apply.
            if(CollectionUtils.isEmpty(entryEntity)){
                showParam.getListFilterParameter().setFilter(qFilter);
                return;
            }
            // Rows whose dimension is still empty give null and are dropped, so only chosen
            // dimension ids are excluded; for example, rows holding ids 5 and 8 hide those two
            // from the list.
            List<Object> idList = entryEntity.stream().map(item ->{
                DynamicObject dynamicObject = item.getDynamicObject("dimension");
                if(dynamicObject == null){
                    return null;
                }
                return dynamicObject.getPkValue();
            }).filter(Objects :: nonNull).collect(Collectors.toList());

            QFilter colFilter = new QFilter("id","not in",idList);
            qFilter.and(colFilter);
            showParam.getListFilterParameter().setFilter(qFilter);
        }
        // Member lookups need the current row's dimension; they list members of that dimension
        // within the parent's body system.
        if(StringUtils.equals(key,"member")){
            DynamicObject system = getBodySystemObject();
            if(system == null){
                return;
            }
            // The member is read from the row the user is editing, taken as the entry's current
            // row index.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity =
                    this.getModel().getEntryRowEntity("entryentity", index);
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = new QFilter("bodysystem","=",system.getPkValue());
            // A row whose dimension is still empty has no members to list, so the lookup is
            // cancelled.
            DynamicObject dimensionObject = entryRowEntity.getDynamicObject("dimension");
            if(dimensionObject == null){
                evt.setCancel(true);
                return;
            }
            QFilter numberFilter = new QFilter("dimension","=",dimensionObject.getPkValue());
            qFilter.and(numberFilter);

            // The tree pane is filtered by dimtype equal to the dimension number, while the list
            // pane is filtered by the dimension id.
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("bodysystem", "=",system.getPkValue()));

            String number = dimensionObject.getString("number");
            qFilters.add(new QFilter("dimtype", "=",number));
            // For subject dimensions both panes are narrowed to beginning-period members whose
            // ways value is manual input or detailed report.
            boolean subject = CffDimensionEnum.isSubject(CffDimensionEnum.getDimsionByNumber(number));
            if(subject){
                // 科目需要添加按照期初期末科目进行区分
                List<String> ways = new ArrayList<>(2);
                ways.add(WaysEnum.MANUAL_INPUT.getValue());
                ways.add(WaysEnum.DETAILED_REPORT.getValue());
                QFilter beginningPeriodFilter = new QFilter("beginorendmark", "=", PeriodDirectionEnum.BEGINNING.getNumber());
                beginningPeriodFilter.and("ways","in",ways);
                qFilters.add(beginningPeriodFilter);
                qFilter.and(beginningPeriodFilter);
            }
            showParam.getTreeFilterParameter().setQFilters(qFilters);
            showParam.getListFilterParameter().setFilter(qFilter);
            // Forces the tree-and-list F7 form so the tree filters set above take effect.
            showParam.setFormId("bos_listf7");
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Once a dimension is selected, either from the list or by typed input, the member cell of
        // the current row is enabled.
        String key = ((Control)evt.getSource()).getKey();
        if(StringUtils.equals(key,"dimension")){
            ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
            if(CollectionUtils.isNotEmpty(listSelectedRowCollection)){
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getView().setEnable(true,index,new String[]{"member"});
            }else if(Objects.nonNull(evt.getInputValue())) {
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getView().setEnable(true,index,new String[]{"member"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Row 0 holds the locked default or first dimension, so deleting it is always cancelled;
        // the error names the dimension only when one is set.
        switch (op.getOperateKey()){
            case "deleteentry":
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                if(index == 0){
                    DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension",0);
                    if (EmptyUtil.isNoEmpty(dimension)){
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("删除行失败，%s不允许删除，请确认。","DimCombinaConfigEdit_1","tmc-cff-formplugin",
                                        dimension.getString("cffname")));
                    }
                    args.setCancel(Boolean.TRUE);
                }
                break;
            // btnok is validated and answered in handleConfirm, which may cancel the operation.
            case "btnok":
                handleConfirm(args);
                break;
            default:
        }
    }

    /**
     * 确认事件处理
     * @param args
     */
    private void handleConfirm(BeforeDoOperationEventArgs args) {
        // Walks every row, skipping rows with no dimension or a dimension id of zero, and fails
        // the whole confirm on the first kept row whose member is missing or has id zero.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<OpenValueRuleDimCombinaDTO> paramList = new ArrayList<>(entryEntity.size());
        for(DynamicObject entryRow : entryEntity ){
            DynamicObject dimensionObject = entryRow.getDynamicObject("dimension");
            DynamicObject memberObj = entryRow.getDynamicObject("member");
            if(Objects.isNull(dimensionObject)){
                continue;
            }
            long pkValue = dimensionObject.getLong("id");
            if(NumberUtils.equalsZero(pkValue)){
                continue;
            }
            if (EmptyUtil.isEmpty(memberObj) || NumberUtils.equalsZero(memberObj.getLong("id"))){
                this.getView().showTipNotification(
                        ResManager.loadKDString("操作失败。维度成员字段值不能为空，请确认。","DimCombinaConfigEdit_0","tmc-cff-formplugin")
                );
                // Cancelling stops the operation, and nothing is returned to the parent, because
                // the map below is never built.
                args.setCancel(true);
                return;
            }
            // Each kept row becomes one DTO holding the dimension id and cffname and the member id
            // and name.
            OpenValueRuleDimCombinaDTO dimensionParam = new OpenValueRuleDimCombinaDTO();
            dimensionParam.setDimensionId(pkValue);
            dimensionParam.setDimensionName(dimensionObject.getString("cffname"));
            dimensionParam.setDimensionMemberId(memberObj.getLong("id"));
            dimensionParam.setDimensionMemberName(memberObj.getString("name"));
            paramList.add(dimensionParam);
        }
        // The parent receives two entries: the full DTO list as JSON, and a JSON list of just the
        // dimension ids in row order; rows with dimensions 10 and 12 give an id list of 10 and 12.
        Map<String,Object> map = new HashMap<>(2);
        map.put("returndata.dimcombain.value",SerializationUtils.toJsonString(paramList));
        List<Long> dimIdList = paramList.stream().map(OpenValueRuleDimCombinaDTO::getDimensionId).collect(Collectors.toList());
        map.put("returndata.dimcombain.commonlist",SerializationUtils.toJsonString(dimIdList));
        this.getView().returnDataToParent(map);
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Each newly added row starts with its member cell disabled, matching the rule that a
        // member needs a dimension first.
        if("newentry".equals(op.getOperateKey())){
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getView().setEnable(false,index,new String[]{"member"});
        }
    }

    /**
     * 获取父页面的体系
     * @return
     */
    private DynamicObject getBodySystemObject() {
        // Reads bodysys from the parent model; returns null when there is no parent view or the
        // value is empty, and callers then skip filtering or defaulting.
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return null;
        }
        DynamicObject bodysys =
                (DynamicObject)parentView.getModel().getValue("bodysys");
        if(Objects.isNull(bodysys)){
            return null;
        }
        return bodysys;
    }


    /**
     * 根据父页面传入的维度组合初始化分录，未传入时设置默认维度
     */
    private void handleEditView(Map<String, Object> customParams){
        // An empty or missing combination means a new configuration: row 0 gets the default
        // dimension of the parent's body system, if one exists.
        Object callbackColumn = customParams.get("parentview.dimcombain.value");
        if(EmptyUtil.isEmpty(callbackColumn)){
            DynamicObject bodySystemObject = getBodySystemObject();
            if(Objects.isNull(bodySystemObject)){
                return;
            }
            QFilter qFilter = new QFilter("bodysystem","=",bodySystemObject.getPkValue());
            // Only id and number are queried; the row matching the default number is picked, and
            // if none matches the entry is left unchanged.
            DynamicObjectCollection query = QueryServiceHelper.query("cff_dimension", "id,number", new QFilter[]{qFilter});
            if(CollectionUtils.isEmpty(query)){
                return;
            }
            List<DynamicObject> defaultDimRows = query.stream().filter(item -> getDefaultDim().equals(item.get("number"))).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(defaultDimRows)){
                return;
            }
            this.getModel().setValue("dimension",defaultDimRows.get(0).getLong("id"));
            // Row 0's dimension is locked so the default dimension cannot be swapped out.
            this.getView().setEnable(false, 0, new String[]{"dimension"});
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");

        // Only the first row is deleted before restoring, which clears the single row a new entry
        // starts with.
        if(entryRowCount > 0){
            this.getModel().deleteEntryRow("entryentity",0);
        }
        // The combination is the same JSON list btnok returns, so a saved combination reopens with
        // one row per DTO in the saved order.
        List<OpenValueRuleDimCombinaDTO> dimCombinaParams = SerializationUtils.fromJsonStringToList(callbackColumn.toString(),OpenValueRuleDimCombinaDTO.class);
        if(CollectionUtils.isEmpty(dimCombinaParams)){
            return;
        }
        int entryIndex;
        for (OpenValueRuleDimCombinaDTO dimensionParam : dimCombinaParams){
            // Each DTO gets a new row, and dimension is set before member because changing the
            // dimension clears the member in propertyChanged.
            entryIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("dimension",dimensionParam.getDimensionId(),entryIndex);
            this.getModel().setValue("member",dimensionParam.getDimensionMemberId(),entryIndex);
        }
        // As in the default case, the first restored row keeps its dimension locked.
        this.getView().setEnable(false, 0, new String[]{"dimension"});
    }

    /**
     * 获取本次编辑的维度，默认为科目
     * @return
     */
    private String getDefaultDim(){
        // The custom dimension param selects the default by number; with no param, or a number
        // that does not resolve, it falls back to the subject dimension's number.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object dimension = customParams.get("dimension");
        DimsionEnums  dimsionEnum = DimsionEnums.SUBJECT;
        if(null != dimension){
            dimsionEnum = DimsionEnums.getDimsionByNumber(dimension.toString());
        }
        dimsionEnum = EmptyUtil.isNoEmpty(dimsionEnum) ? dimsionEnum : DimsionEnums.SUBJECT;
        return dimsionEnum.getNumber();
    }

}

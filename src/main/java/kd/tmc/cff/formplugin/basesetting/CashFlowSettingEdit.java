/*
 * Form plugin for a cash-flow setting record that rebuilds the forecast-organization tree entry,
 * manages dimension combinations and maintains the ceiling and floor amounts on each tree row.
 * Whenever the data is bound or copied, or the system (bodysys) changes, dynamicLoadPredictOrg
 * snapshots the tree rows and deletes them. It then recreates one row per organization-dimension
 * member of the system and copies the old amounts back onto rows with the same member. The
 * batchset, cleardata and calculate operations are validated in beforeDoOperation and acted on in
 * afterDoOperation. Their results come back through closedCallBack or confirmCallBack. The
 * dimension-combination text opens a modal config form, and its callback stores the JSON value, a
 * joined name text and the currency.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.math.BigDecimal;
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.formplugin.basesetting.dto.BaseMemberTreeDTO;
import kd.tmc.cff.formplugin.basesetting.dto.CashFlowTreeNodeDTO;
import kd.tmc.cff.formplugin.basesetting.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;

import org.apache.commons.collections.MapUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can block or filter the prediction
 * model lookup; registerListener attaches it to that field.
 */
public class CashFlowSettingEdit extends TmcBaseDataEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener on predictionmodel is what makes beforeF7Select run, and the click keys
        // registered below are the only ones click handles.
        super.registerListener(e);
        BasedataEdit predictionModel = getControl("predictionmodel");
        predictionModel.addBeforeF7SelectListener(this);
        addClickListeners("expandall", "expandlabel", "closeall", "closelabel", "dimcombina_text");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBodySys();
        // 预测模型取体系下第一个预测模型
        initPredictModel();
    }

    @Override
    public void afterCopyData(EventObject e) {
        //复制:维度组合字段设置只读
        getView().setEnable(Boolean.FALSE,"dimcombina_text");
        // F7预测组织需重新根据备份数据加载
        dynamicLoadPredictOrg();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Only records loaded from the database with enable equal to "1" are switched to view
        // status; new or copied records stay editable.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase && StringUtils.equals((String) this.getModel().getValue("enable"), "1")) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The tree starts with the expand controls visible, which matches the state that
        // expandOrCollapse(false) produces.
        super.afterBindData(e);
        getView().setVisible(true, "expandlabel", "expandall");
        getView().setVisible(false, "closelabel", "closeall");
        dynamicLoadPredictOrg();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Without a system the lookup is cancelled; with one, the lookup list is filtered to
        // prediction models of that system.
        String propName = evt.getProperty().getName();
        if (propName.equals("predictionmodel")) {
            // 指标体系：前置校验
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (EmptyUtil.isEmpty(bodySys)) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先填写体系。", "CashFlowSettingEdit_0", "tmc-cff-formplugin"));
                return;
            }
            // 预测模型：按体系过滤
            QFilter filter = new QFilter("bodysys", "=", bodySys.getPkValue());
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "expandlabel":
            case "expandall":
                //展开
                expandOrCollapse(true);
                break;
            case "closelabel":
            case "closeall":
                //收起
                expandOrCollapse(false);
                break;
            case "dimcombina_text":
                // 维度组合
                showDimComb();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "bodysys":
                // 指标体系：变更引用字段
                bodySysChgEvt();
                break;
            case "capitalceiling":
            case "capitalfloor":
                // 最佳现金持有量上限额度：校验不可小于下限额度
                checkCapital(propName);
                break;
            case "predictionmodel":
                // 预测模型：选择后置空维度组合、维度组合文本、币别
                preModalChgEvt();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 批量设置|清空数据
        if (StringUtils.equals(operateKey, "batchset") || StringUtils.equals(operateKey, "cleardata")) {
            // 表格：校验是否选择行
            validateSelectData(args);
        } else if (StringUtils.equals(operateKey, "calculate")) {
            // 计算上级额度
            validateNodeData(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "calculate":
                // 计算上级额度
                showConfirm();
                break;
            case "batchset":
                // 批量设置
                showBatchSetForm();
                break;
            case "cleardata":
                // 清空数据
                setEntryNodeCapital(null, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, "batchset")) {
            handleBatchSet(evt);
        } else if (StringUtils.equals(actionId, "dimcombina")) {
            handleDimComb(evt);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String id = evt.getCallBackId();
        MessageBoxResult res = evt.getResult();
        // Recalculation runs only when the result is Yes and the callback id matches the one
        // passed by showConfirm.
        if (MessageBoxResult.Yes == res && StringUtils.equals(id, "CONFIRM_CALCULATE_CALLBACK")) {
            // 计算上级额度
            calcSelectedNodeCapital();
        }
    }

    /**
     * 初始化指标体系=上层体系入参
     */
    private void initBodySys() {
        // Copies the system id from the parent view's page cache into bodysys. When there is no
        // parent view, no cached value, or the value is not numeric, bodysys is left unset.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String modelId = parentView.getPageCache().get("bodysys");
        if (null == modelId) {
            return;
        }
        String[] modelIdArr;
        // A bracketed list keeps only its first id. For example, "[101, 102]" becomes "101, 102"
        // after the brackets are removed, then splits to "101" after trimming.
        if (modelId.indexOf('[') != -1) {
            modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
            modelId = modelIdArr[0].trim();
        }
        if (!StringUtils.isNumeric(modelId)) {
            return;
        }
        // 设置指标体系为上层体系
        this.getModel().setValue("bodysys", modelId);
    }

    /**
     * 初始化预测模型=体系下第一个预测模型
     */
    private void initPredictModel() {
        // Loads the prediction models of the chosen system and puts the first one returned into
        // the multi-select predictionmodel field as a one-element value. Nothing is set when there
        // is no system or no model.
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        if (EmptyUtil.isEmpty(bodySys)) {
            return;
        }
        QFilter[] qFilters = new QFilter("bodysys.id", "=", bodySys.getPkValue()).toArray();
        DynamicObject[] predictModels = TmcDataServiceHelper.load("cff_predictionmodel",
                "id,number, relateddim_entry,relateddim_dimbdtype,relateddim_dim,number", qFilters);
        if (null != predictModels && predictModels.length > 0) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "predictionmodel",
                    TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "predictionmodel", new DynamicObject[]{predictModels[0]}));
        }
    }

    /**
     * 展开收起
     *
     * @param isClickExpand 是否点击展开
     */
    private void expandOrCollapse(boolean isClickExpand) {
        // The tree is collapsed when isClickExpand is false. Only the opposite action's label and
        // icon stay visible, so an expand click hides the expand pair and shows the close pair.
        TreeEntryGrid treeEntryGrid = getControl("treeentry");
        treeEntryGrid.setCollapse(!isClickExpand);
        getView().setVisible(!isClickExpand, "expandlabel", "expandall");
        getView().setVisible(isClickExpand, "closelabel", "closeall");
    }

    /**
     * 查看维度组合：打开框架新维度组合设置页面
     */
    private void showDimComb() {
        // Opens the modal dimension-combination config form. It passes the current combination
        // JSON, the currency dimension number, a JSON filter of allowed dimensions and the
        // fromcashflow flag. The form returns through closedCallBack with action id "dimcombina".
        DynamicObjectCollection preModels = (DynamicObjectCollection) this.getModel().getValue("predictionmodel");
        if (EmptyUtil.isEmpty(preModels)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预测模型。", "CashFlowSettingEdit_5", "tmc-cff-formplugin"));
            return;
        }
        //打开框架新维度组合设置页面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cff_dimcombina_config");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //维度组合Json格式
        formShowParameter.setCustomParam("parentview.dimcombain.value", this.getModel().getValue("dimcombina"));
        //维度参数
        formShowParameter.setCustomParam("dimension", DimsionEnums.CURRENCY.getNumber());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "dimcombina"));

        // The filter limits the form to dimensions that every selected prediction model shares.
        String filterStr = getDimFilterStr(preModels);
        formShowParameter.setCustomParam("filterstr", filterStr);
        //判断是否资金预测+维度过滤
        formShowParameter.setCustomParam("fromcashflow", "true");
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取维度组合维度过滤条件
     *
     * @param preModels 预测模型
     * @return filterStr
     */
    private String getDimFilterStr(DynamicObjectCollection preModels) {
        // Organization, subject and period are always excluded. The related dimensions of each
        // model are reduced to non-empty numbers of type cff_dimension.
        List<String> blackDim = Arrays.asList(DimsionEnums.ORG.getNumber(), DimsionEnums.SUBJECT.getNumber(), DimsionEnums.PERIOD.getNumber());
        List<List<String>> dimTypeList = new ArrayList<>();
        for (DynamicObject preModel : preModels) {
            // fbasedataid is the model object that this multi-select row points to, and its
            // relateddim_entry lists the dimensions that model uses.
            DynamicObjectCollection dimEntry = preModel.getDynamicObject("fbasedataid").getDynamicObjectCollection("relateddim_entry");
            dimTypeList.add(dimEntry.stream().filter(v -> v.getString("relateddim_dimbdtype").equals("cff_dimension"))
                    .map(v -> v.getDynamicObject("relateddim_dim")).filter(EmptyUtil::isNoEmpty)
                    .map(v -> v.getString("number")).filter(EmptyUtil::isNoEmpty).filter(v -> !blackDim.contains(v))
                    .collect(Collectors.toList()));
        }
        QFilter filter;
        // dimTypeList gets one list per model, so it is empty only when preModels is empty, which
        // showDimComb rules out before calling here.
        if (EmptyUtil.isEmpty(dimTypeList)) {
            // 啥也选不出来
            filter = new QFilter("number", "=", "");
        } else {
            // 求交集
            List<String> intersection = dimTypeList.stream()
                    .reduce(new ArrayList<>(dimTypeList.get(0)), (currentList, nextList) -> {
                        Set<String> set = new HashSet<>(currentList);
                        return nextList.stream().filter(set::contains).collect(Collectors.toList());
                    });
            filter = new QFilter("number", "in", intersection);
        }
        // The filter is serialized to JSON because it travels to the opened form as a custom
        // parameter string.
        return SerializationUtils.toJsonString(filter);
    }

    /**
     * 处理批量设置保存返回
     *
     * @param evt 返回参数
     */
    private void handleBatchSet(ClosedCallBackEvent evt) {
        // Reads the amounts and description returned by the batch-set form and writes them to the
        // rows selected when the form closes. Nothing happens when the form returns no data.
        Map returnData = (Map) evt.getReturnData();
        if (EmptyUtil.isNoEmpty(returnData)) {
            BigDecimal capitalCeiling = (BigDecimal) returnData.get("capitalceiling");
            BigDecimal capitalFloor = (BigDecimal) returnData.get("capitalfloor");
            String description = (String) returnData.get("description");
            // 回填额度、备注至表格行
            setEntryNodeCapital(capitalCeiling, capitalFloor, description);
        }
    }

    /**
     * 处理维度组合回调赋值
     *
     * @param evt 返回参数
     */
    private void handleDimComb(ClosedCallBackEvent evt) {
        // Nothing happens when the form returns no map. When it returns an empty or missing
        // combination list, both combination fields are cleared but the currency is left as it
        // was.
        Map<String, Object> returnData = (HashMap) evt.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return;
        }
        // 维度组合
        String returnValue = (String) returnData.get("returndata.dimcombain.value");
        List<OpenValueRuleDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(returnValue, OpenValueRuleDimCombinaDTO.class);
        if (CollectionUtils.isEmpty(paramList)) {
            // 清空数据
            getModel().setValue("dimcombina_text", "");
            getModel().setValue("dimcombina", "");
            return;
        }
        // 设置维度组合文本信息（维度成员名称拼接xx/xx/xx）
        String names = paramList.stream().map(OpenValueRuleDimCombinaDTO::getDimensionMemberName)
                .collect(Collectors.joining("/"));
        getModel().setValue("dimcombina_text", names);
        // 设置维度组合值
        getModel().setValue("dimcombina", returnValue);
        // 赋值币别
        setCurrency(paramList);
    }

    /**
     * 币别筛选
     */
    private void setCurrency(List<OpenValueRuleDimCombinaDTO> paramList) {
        // Searches the selected members for one that belongs to the currency dimension and sets
        // its sourceid as currency. When none matches, currency is left unchanged.
        Object[] dimensionMemberIds = paramList.stream().map(OpenValueRuleDimCombinaDTO::getDimensionMemberId).toArray();
        QFilter filter = new QFilter("dimension.basedata", "=", DimsionEnums.CURRENCY.getNumber())
                .and(new QFilter("id", "in", dimensionMemberIds));
        DynamicObject dimensionMember = TmcDataServiceHelper.loadSingle("cff_member", "sourceid,id,name", filter.toArray());
        if (EmptyUtil.isNoEmpty(dimensionMember)) {
            // 赋值币别
            getModel().setValue("currency", dimensionMember.get("sourceid"));
            this.getView().updateView("treeentry");
        }
    }

    /**
     * 校验是否选择数据
     *
     * @param args 操作事件参数
     */
    private void validateSelectData(BeforeDoOperationEventArgs args) {
        // Cancels the operation and shows a tip when no tree row is selected.
        int[] selectRows = ((TreeEntryGrid) getControl("treeentry")).getSelectRows();
        if (EmptyUtil.isEmpty(selectRows) || selectRows.length == 0) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CashFlowSettingEdit_2", "tmc-cff-formplugin"));
        }
    }

    /**
     * 校验是否选择一条上级预测组织记录
     *
     * @param args 操作事件参数
     */
    private void validateNodeData(BeforeDoOperationEventArgs args) {

        // A selected row counts only if some row's pid equals its id, meaning it has children. For
        // example, with row 10 (no pid) and row 11 (pid 10), selecting only row 11 cancels the
        // operation, while selecting row 10 lets it run.
        boolean flag = false;
        int[] selectRows = ((TreeEntryGrid) getControl("treeentry")).getSelectRows();
        if (EmptyUtil.isNoEmpty(selectRows) && selectRows.length > 0) {
            List<Long> pIds = this.getModel().getEntryEntity("treeentry").stream().map(v -> v.getLong("pid")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentry", selectRow);
                if (pIds.contains(entryRowEntity.getLong("id"))) {
                    flag = true;
                    break;
                }
            }
        }
        if (!flag) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请选择一条上级预测组织记录执行计算上级额度。", "CashFlowSettingEdit_3", "tmc-cff-formplugin"));
        }
    }

    /**
     * 指标体系变更赋值
     */
    private void bodySysChgEvt() {
        //选择指标体系后，预测模型字段值设为空
        this.getModel().setValue("predictionmodel", null);
        // The prediction model is cleared because models are filtered by system, and the tree is
        // rebuilt from the new system's organization members.
        dynamicLoadPredictOrg();
    }

    /**
     * 预测模型变更赋值
     */
    private void preModalChgEvt() {
        // The combination, its text and the currency all come from the chosen models' dimensions,
        // so they are reset. Writing without a data-changed event keeps this reset from marking
        // the form as edited by the user.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimcombina", null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimcombina_text", null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", null);
    }

    /**
     * 校验最佳现金持有量上限额度、下限额度
     * 校验1：最佳现金持有量上限额度：不可小于下限额度
     * 校验2：最佳现金持有量下限额度：不可大于上限额度
     *
     * @param key 键
     */
    private void checkCapital(String key) {
        // Compares the changed bound on the current tree row with the other bound and only shows a
        // tip; the entered value is kept. For example, a floor of 500 against a ceiling of 300
        // gives 300.compareTo(500) = -1, so the tip is shown. A null changed value skips the
        // check.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentry");
        BigDecimal value = (BigDecimal) this.getModel().getValue(key, rowIndex);
        if (null == value) {
            return;
        }
        boolean flag;
        if (StringUtils.equals(key, "capitalfloor")) {
            BigDecimal capitalCeiling = (BigDecimal) this.getModel().getValue("capitalceiling", rowIndex);
            flag = null == capitalCeiling || capitalCeiling.compareTo(value) >= 0;
        } else {
            BigDecimal capitalFloor = (BigDecimal) this.getModel().getValue("capitalfloor", rowIndex);
            flag = null == capitalFloor || value.compareTo(capitalFloor) >= 0;
        }
        if (!flag) {
            getView().showTipNotification(ResManager.loadKDString("最佳现金持有量上限额度不可小于下限额度，请检查。", "CashFlowSettingEdit_1", "tmc-cff-formplugin"));
        }
    }

    /**
     * 动态加载预测组织
     */
    private void dynamicLoadPredictOrg() {
        // The existing rows are turned into DTOs before deleteEntryData, because deleting them
        // loses their amounts and backFillTreeEntry needs those amounts afterwards. With no
        // system, the tree is emptied and a tip is shown.
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        // 获取当前表格对象
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentry");
        // 表格数据转化为树形节点对象
        List<CashFlowTreeNodeDTO> cashFlowTreeNodes = CashFlowTreeNodeDTO.convertTreeNodes(treeEntry);

        // 清空数据
        this.getModel().deleteEntryData("treeentry");
        if (EmptyUtil.isEmpty(bodySys)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写体系。", "CashFlowSettingEdit_0", "tmc-cff-formplugin"));
            return;
        }
        // 查询体系下维度-组织-维度成员
        QFilter filter = new QFilter("bodysystem", "=", bodySys.getPkValue());
        filter.and(new QFilter("dimension.basedata", "=", DimsionEnums.ORG.getNumber()));
        // Only members of the organization dimension within this system become tree rows.
        DynamicObject[] members = TmcDataServiceHelper.load("cff_member", "id,name,parent,number,level,isleaf", filter.toArray());
        // 获取体系下预测组织树形对象
        List<BaseMemberTreeDTO> baseMemberTree = BaseMemberTreeDTO.convertToBaseMemberTree(Arrays.asList(members));
        if (EmptyUtil.isEmpty(baseMemberTree)) {
            return;
        }
        // 平铺树形对象
        List<BaseMemberTreeDTO> treeList = new ArrayList<>();
        for (BaseMemberTreeDTO baseMemberTreeDTO : baseMemberTree) {
            // flatTree puts every nested node into treeList, so each node gets one row and one
            // generated id.
            BaseMemberTreeDTO.flatTree(treeList, baseMemberTreeDTO);
        }

        // 生成ID
        long[] ids = DBServiceHelper.genLongIds("t_cff_cashflowset_entry", treeList.size());
        // 成员id与分录id映射
        Map<Object, Long> idMap = new HashMap<>(treeList.size());
        int rowIndex = 0;
        for (BaseMemberTreeDTO baseMemberTreeDTO : treeList) {
            // Member ids map to the new entry ids, so a member's parent relation can be turned
            // into the row's pid.
            idMap.put(baseMemberTreeDTO.getId(), ids[rowIndex]);
            rowIndex++;
        }
        // 绑定树形对象
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("pid");
        vs.addField("member");
        for (BaseMemberTreeDTO baseMemberTreeDTO : treeList) {
            // A node whose parent id is not among the loaded members gets a null pid, so it
            // becomes a root row.
            vs.addRow(new Object[]{idMap.get(baseMemberTreeDTO.getId()), idMap.get(baseMemberTreeDTO.getParentId()), baseMemberTreeDTO.getId()});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("treeentry", vs);

        // 重新给树形图其他列赋值
        backFillTreeEntry(cashFlowTreeNodes);
        // The rebuild is not marked as a user change, so rebuilding the tree alone does not count
        // as an unsaved edit.
        this.getModel().setDataChanged(false);
        this.getView().updateView("treeentry");
    }

    /**
     * 回填树型列表其他列
     *
     * @param cashFlowTreeNodes 原数据
     */
    private void backFillTreeEntry(List<CashFlowTreeNodeDTO> cashFlowTreeNodes) {
        // Matches new rows to the snapshot by member id and keeps the first entry when member ids
        // repeat. Rows whose member was not in the snapshot stay blank, and snapshot members no
        // longer in the system are dropped. Values are written without property-change events, so
        // checkCapital does not fire for each row.
        if (EmptyUtil.isEmpty(cashFlowTreeNodes)) {
            return;
        }
        // 旧树形对象
        Map<Long, CashFlowTreeNodeDTO> dataMap = cashFlowTreeNodes.stream().collect(Collectors.toMap(CashFlowTreeNodeDTO::getMemberId, o -> o, (o1, o2) -> o1, HashMap::new));
        int entryRowCount = this.getModel().getEntryRowCount("treeentry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject member = (DynamicObject) this.getModel().getValue("member", i);
            if (EmptyUtil.isEmpty(member)) {
                continue;
            }
            // 预测组织
            CashFlowTreeNodeDTO oldData = dataMap.get(member.getLong("id"));
            if (EmptyUtil.isNoEmpty(oldData)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"capitalceiling",oldData.getCapitalceiling(),i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"capitalfloor",oldData.getCapitalFloor(),i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"description",oldData.getDescription(),i);
            }
        }
    }

    /**
     * 确定计算条框
     */
    private void showConfirm() {
        // The callback id given here is the one confirmCallBack checks before it calls
        // calcSelectedNodeCapital.
        this.getView().showConfirm(ResManager.loadKDString("此操作将会基于末级组织额度聚合重算后更新所选的上级额度，确定继续执行吗?", "CashFlowSettingEdit_4", "tmc-cff-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_CALCULATE_CALLBACK", this));
    }

    /**
     * 计算所选上级预测组织额度
     */
    private void calcSelectedNodeCapital() {
        // The whole tree is recalculated on DTO copies, but only the selected rows receive the new
        // values. Unselected parents keep their old amounts in the grid.
        int[] selectRows = ((TreeEntryGrid) getControl("treeentry")).getSelectRows();
        Arrays.sort(selectRows);
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity("treeentry");
        // 表格数据转化为树形节点对象
        List<CashFlowTreeNodeDTO> cashFlowTreeNodes = CashFlowTreeNodeDTO.convertTreeNodes(treeEntry);

        // 重算上级节点额度
        calcParentNodeCapital(cashFlowTreeNodes);

        // 按分录id索引节点
        Map<Long, CashFlowTreeNodeDTO> rowMap = cashFlowTreeNodes.stream().collect(Collectors.toMap(CashFlowTreeNodeDTO::getId, Function.identity()));
        for (int i = selectRows.length - 1; i >= 0; i--) {
            int rorIndex = selectRows[i];
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("treeentry", rorIndex);
            // 当前数据的id
            long rowId = rowEntity.getLong("id");
            // Selected rows that have no matching DTO are skipped.
            CashFlowTreeNodeDTO row = rowMap.get(rowId);
            if (EmptyUtil.isEmpty(row)) {
                continue;
            }
            // 当前上级的额度直接赋值
            this.getModel().setValue("capitalceiling", row.getCapitalceiling(), rorIndex);
            this.getModel().setValue("capitalfloor", row.getCapitalFloor(), rorIndex);
        }
        this.getView().updateView("treeentry");
    }

    /**
     * 计算上级节点额度
     *
     * @param nodes 树形节点数据
     */
    private void calcParentNodeCapital(List<CashFlowTreeNodeDTO> nodes) {
        // Maps each parent id to its children. A node with children has its ceiling and floor
        // reset to zero, so its own entered amounts are discarded.
        Map<Long, List<CashFlowTreeNodeDTO>> childMap = new HashMap<>();
        for (CashFlowTreeNodeDTO node : nodes) {
            if (EmptyUtil.isNoEmpty(node.getParentId())) {
                childMap.computeIfAbsent(node.getParentId(), k -> new ArrayList<>()).add(node);
            }
        }
        for (CashFlowTreeNodeDTO node : nodes) {
            if (childMap.containsKey(node.getId())) {
                node.setCapitalceiling(BigDecimal.ZERO);
                node.setCapitalFloor(BigDecimal.ZERO);
            }
        }

        // Nodes are keyed by entry id for walking upward. Collectors.toMap throws on a duplicate
        // key, so entry ids must be unique, which genLongIds provides when the tree is rebuilt.
        Map<Object, CashFlowTreeNodeDTO> rowMap = nodes.stream().collect(Collectors.toMap(CashFlowTreeNodeDTO::getId, Function.identity()));
        List<Long> parentIds = nodes.stream().map(CashFlowTreeNodeDTO::getParentId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        for (CashFlowTreeNodeDTO node : nodes) {
            // Only leaves, meaning nodes that are no one's parent, push amounts upward;
            // intermediate values come only from their leaves.
            if (parentIds.contains(node.getId())) {
                continue;
            }
            Long pId = node.getParentId();
            CashFlowTreeNodeDTO parentNode = rowMap.get(pId);
            BigDecimal capitalCeiling = node.getCapitalceiling();
            BigDecimal capitalFloor = node.getCapitalFloor();
            if (EmptyUtil.isEmpty(capitalCeiling) && EmptyUtil.isEmpty(capitalFloor)) {
                continue;
            }
            // The leaf's amounts are added to every ancestor up to the root. For example, leaves
            // L1 (100/40) and L2 (50/10) under P, with P under R, give P = 150/50 and R = 150/50.
            while (EmptyUtil.isNoEmpty(parentNode)) {
                parentNode.setCapitalceiling(parentNode.getCapitalceiling().add(capitalCeiling));
                parentNode.setCapitalFloor(parentNode.getCapitalFloor().add(capitalFloor));
                parentNode = rowMap.get(parentNode.getParentId());
            }
        }
    }

    /**
     * 设置所选表格行额度、备注
     *
     * @param capitalCeiling 上限额度
     * @param capitalFloor   下限额度
     * @param description    备注
     */
    private void setEntryNodeCapital(BigDecimal capitalCeiling, BigDecimal capitalFloor, String description) {
        // Applies the same three values to every selected row, and nulls clear them. The write
        // skips property-change events, so the ceiling and floor check is not run.
        int[] selectRows = ((TreeEntryGrid) getControl("treeentry")).getSelectRows();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        for (int selectRow : selectRows) {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "capitalceiling", capitalCeiling, selectRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "capitalfloor", capitalFloor, selectRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "description", description, selectRow);
        }
    }

    /**
     * Opens the modal batch-set form and passes the currency id when one is set; its result comes
     * back through closedCallBack with action id "batchset".
     */
    private void showBatchSetForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cff_cashflow_batchinsert");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            parameter.setCustomParam("currency", currency.getPkValue());
        }
        parameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
        this.getView().showForm(parameter);
    }
}

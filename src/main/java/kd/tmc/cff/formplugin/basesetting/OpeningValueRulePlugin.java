/*
 * Drives the edit form of an opening-value rule. It keeps each setting as JSON in a hidden *_tag
 * field and builds readable text for it, and it derives a formula description from the
 * calculation-item entry. Clicking a text field opens a modal dialog, and closedCallBack uses the
 * dialog's CloseCallBack action id to pick a handler that parses the returned JSON, writes the tag
 * and refreshes the text. afterBindData rebuilds all display text from saved data, while
 * propertyChanged and the entry operations keep the description and the required fields in step
 * with edits. The page cache carries the dimension common list from the dimension-combination
 * dialog to the match-rule dialog, and it also holds the serialized function types.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.cff.common.enums.CalcFormulaEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.cff.common.enums.OpeningRuleDataSourceEnum;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.cff.formplugin.basesetting.dto.OpenCustomPluginDTO;
import kd.tmc.cff.formplugin.basesetting.dto.OpenMatchRuleDTO;
import kd.tmc.cff.formplugin.basesetting.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.cff.utils.ExpressionFormUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.MapUtils;

/**
 * @Description: 期初取值规则-表单插件
 */
public class OpeningValueRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Registers the four display-text fields as clickable so click can open their dialogs, and
     * adds this plugin to the org F7 so beforeF7Select can narrow the org list to the chosen body
     * system.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("dimcombina_text", "h_valuematchconfig_text", "customplugin_text", "calacondition_text");
        BasedataEdit orgEdit = getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * On a new record opened from a parent view, presets bodysys from the id the parent keeps in
     * its page cache under "bodysys.id". A missing parent, an empty value or a non-numeric id
     * leaves the field blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        String modelId = parentView.getPageCache().get("bodysys.id");
        if (EmptyUtil.isEmpty(modelId)) {
            return;
        }
        // 兼容数组格式的 id，取第一个
        if (modelId.indexOf('[') != -1) {
            // A list-style value such as "[101, 102]" loses its brackets, splits on commas into
            // "101" and " 102", and the first element, trimmed, gives "101".
            String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
            modelId = modelIdArr[0].trim();
        }
        // Only a numeric id reaches setValue, so a value such as "abc" is dropped without error.
        if (!StringUtils.isNumeric(modelId)) {
            return;
        }
        getModel().setValue("bodysys", modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The order matters: required fields first, then display text rebuilt from the stored
        // tags, then locking, and last the expression description, which reads the dimcombina_text
        // that updateFieldValue has just filled.
        updateMustInput();
        updateFieldValue();
        updateFieldEnable();
        updateExpressDesc();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String controlKey = e.getProperty().getName();

        switch (controlKey) {
            case "org":
                initOrgF7Select(e);
                break;
            default:
                break;
        }
    }

    private void initOrgF7Select(BeforeF7SelectEvent e) {
        // The org picker loads nothing until a body system is chosen. After that it lists only the
        // records of that body system whose dimtype is the org dimension.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject sysObj = (DynamicObject) getModel().getValue("bodysys");
        if (sysObj == null) {
            showParameter.setLoadData(false);
            return;
        }
        QFilter filter = new QFilter("bodysystem", "=", sysObj.getLong("id"));
        filter.and("dimtype", "=", CffDimensionEnum.ORG.getNumber());
        showParameter.getListFilterParameter().setFilter(filter);
    }

    private void updateFieldEnable() {
        // Fields are locked only when the record is enabled and the form was opened in EDIT
        // status. New records and view mode are left as they are.
        String enable = getModel().getDataEntity().getString("enable");
        if (!EmptyUtil.equals(BaseEnableEnum.ENABLE.getValue(), enable)) {
            return;
        }

        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT != status) {
            return;
        }

        // 启用状态下编辑时，锁定字段并隐藏分录增删及保存按钮
        getView().setEnable(Boolean.FALSE, "name", "comment", "dimcombina_text", "expressentry", "customplugin_text", "datasource", "expression", "orgentry");
        getView().setVisible(false, "expressentryadd", "expressentrydel", "orgentryadd", "orgentrydel");
        getView().setVisible(Boolean.FALSE, "bar_save");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        switch (name) {
            // 修改数据来源，更新必录
            case "datasource":
                updateMustInput();
                cleanFieldValue();
                break;
            // A change to a row's name or formula, or to the dimension combination, rebuilds the
            // expression description. The dimcombina case runs its own check first and then
            // reaches the same recompute.
            case "calaname":
            case "calaformula":
            case "dimcombina":
                if (EmptyUtil.equals("dimcombina", name)) {
                    // 维度组合变化时，清空取值匹配规则
                    String newValue = (String) e.getChangeSet()[0].getNewValue();
                    String oldValue = (String) e.getChangeSet()[0].getOldValue();
                    // Comparing old and new values keeps the match rules when dimcombina is set to
                    // the same value. The rules are cleared without property events, so clearing
                    // them does not re-enter this method.
                    if (!EmptyUtil.equals(newValue, oldValue)) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "h_valuematchconfig_text", "");
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "h_valuematchconfig_tag", "");
                    }
                }
                updateExpressDesc();
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lowercased before matching. Each case opens a modal dialog whose result comes
        // back through closedCallBack.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "dimcombina_text":
                clickDimCombina();
                break;
            case "h_valuematchconfig_text":
                clickValueMatchConfig();
                break;
            case "customplugin_text":
                clickCustomPlugin();
                break;
            case "calacondition_text":
                clickCalcCondition();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "newentry":
                int entryRowCount = getModel().getEntryRowCount("expressentry");
                // With five rows already present the new-row operation is cancelled, so the entry
                // holds at most five calculation items. For example, a count of 5 cancels the
                // operation and a count of 4 lets it proceed.
                if (NumberUtils.greaterEqualsThan(entryRowCount, 5)) {
                    getView().showTipNotification(ResManager.loadKDString("计算项最多可支持5个，请确认。", "OpeningValueRulePlugin_0", "tmc-cff-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "deleteentry":
                // The description is built from all current rows, so removing a row needs a
                // recompute to drop that row's term.
                updateExpressDesc();
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 适用条件点击事件
     */
    private void clickCalcCondition() {
        String caption = ResManager.loadKDString("适用条件", "OpeningValueRulePlugin_1", "tmc-cff-formplugin", new Object[0]);
        String conditionJson = (String) getModel().getValue("calacondition_tag");
        String sourceBillId = "cff_stockbalance";
        String linkEntity = "cff_stockbalance";
        // 获取字段节点表达式
        String fieldNodesJson = ExpressionFormUtils.getSourceBillFieldNode(sourceBillId, linkEntity);
        // When no condition has been saved yet, the editor starts from the field nodes of
        // cff_stockbalance. The same nodes are always passed as the tree.
        conditionJson = EmptyUtil.isNoEmpty(conditionJson) ? conditionJson : fieldNodesJson;

        // 打开表达式编辑器
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cff_abnormal_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        showParameter.getCustomParams().put("treenodes", fieldNodesJson);
        // 公式编辑器中，是否显示高级面板
        showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", false);
        // 公式编辑器中，是否显示基础面板
        showParameter.getCustomParams().put("SHOW_BASE_PANEL", true);
        // 公式编辑器中，是否显示操作按钮
        showParameter.getCustomParams().put("SHOW_OP_BTN", false);
        // 公式编辑器，FORM_TITLE
        showParameter.getCustomParams().put("FORM_TITLE", caption);
        // 公式编辑器，SELECTABLE_ENTRY_ENTITY，可选的分录实体
        Set<String> selectableEntryEntity = new HashSet<>(2, 1.0F);
        selectableEntryEntity.add(sourceBillId);
        selectableEntryEntity.add(linkEntity);
        showParameter.getCustomParams().put("SELECTABLE_ENTRY_ENTITY", selectableEntryEntity);
        // 定制公式编辑器界面宽度及高度
        StyleCss css = new StyleCss();
        css.setWidth("780px");
        css.setHeight("300px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        // The serialized function-type list is kept in the page cache, so later openings of the
        // editor in this view reuse it instead of serializing it again.
        String func = getView().getPageCache().get("functiontypes");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(func)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            func = FunctionTypes.serializeToXML(functionTypes);
            getView().getPageCache().put("functiontypes", func);
        }
        showParameter.getCustomParams().put("functiontypes", func);
        // The action id "calacondition_text" sends the editor's result to handleCalcCondition.
        showParameter.setCloseCallBack(new CloseCallBack(this, "calacondition_text"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * @Description: 自定义插件点击事件
     */
    private void clickCustomPlugin() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cff_customplugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the stored plugin JSON so the dialog shows the current choice. The result comes
        // back under "returndata.customplugin".
        formShowParameter.setCustomParam("parentview.customplugin", getModel().getValue("customplugin_tag"));

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "customplugin_text"));
        getView().showForm(formShowParameter);
    }

    /**
     * @Description: 取值匹配规则点击事件
     */
    private void clickValueMatchConfig() {
        String dimCombina = (String) getModel().getValue("dimcombina");
        // The match-rule dialog works on the chosen dimension combination, so it is refused until
        // one is set.
        if (StringUtils.isEmpty(dimCombina)) {
            getView().showTipNotification(ResManager.loadKDString("请先设置基本信息的“适用维度组合”范围。", "OpeningValueRulePlugin_2", "tmc-cff-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // 已启用且当前为编辑状态时，以只读方式打开
        String enable = (String) getModel().getValue("enable");
        // Here enable is read as a string and compared with the ENABLE value. When the rule is
        // enabled and the form is in EDIT status, the dialog opens view-only, in line with the
        // field locking in updateFieldEnable.
        if (EmptyUtil.equals(BaseEnableEnum.ENABLE.getValue(), enable) && getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        formShowParameter.setFormId("cff_opening_matchrule");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入已有的取值匹配配置及维度组合公共列表
        formShowParameter.setCustomParam("parentview.valuematchconfig", getModel().getValue("h_valuematchconfig_tag"));
        // Passes the same common list that handleDimCombina cached, so both dialogs work from one
        // dimension list. The value is null until the dimension dialog has returned once in this
        // view.
        formShowParameter.setCustomParam("parentview.dimcombain.commonlist", getPageCache().get("dimcombina.commonlist"));

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "h_valuematchconfig_text"));
        getView().showForm(formShowParameter);
    }

    /**
     * @Description: 维度组合点击事件
     */
    private void clickDimCombina() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cff_dimcombina_config");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("parentview.dimcombain.value", getModel().getValue("dimcombina"));
        formShowParameter.setCustomParam("parentview.dimcombain.commonlist", getPageCache().get("dimcombina.commonlist"));

        // Unlike the other dialogs, the action id here is "dimcombina" rather than the text field
        // key, and closedCallBack matches on that id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "dimcombina"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Each action id matches the CloseCallBack set by the click handler that opened the
        // dialog. Every handler ignores a dialog closed without return data.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "dimcombina":
                handleDimCombina(closedCallBackEvent);
                break;
            case "h_valuematchconfig_text":
                handleValueMatchConfig(closedCallBackEvent);
                break;
            case "customplugin_text":
                handleCustomPlugin(closedCallBackEvent);
                break;
            case "calacondition_text":
                handleCalcCondition(closedCallBackEvent);
                break;
            default:
                break;
        }


    }

    /**
     * @Description: 计算项 - 适用条件处理
     */
    private void handleCalcCondition(ClosedCallBackEvent closedCallBackEvent) {
        // The helper gets the text and tag keys of the row being edited, so the chosen condition's
        // display text and its JSON are written as a pair.
        ExpressionFromHelper.dealCallbackOfCloseForm(closedCallBackEvent, "calacondition_text", "calacondition_tag", this);
    }

    /**
     * @Description: 自定义插件处理
     */
    private void handleCustomPlugin(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return;
        }

        Object callbackJson = returnData.get("returndata.customplugin");
        // Missing or empty plugin JSON leaves the current plugin settings unchanged.
        if (EmptyUtil.isEmpty(callbackJson)) {
            return;
        }

        OpenCustomPluginDTO customPluginDTO = SerializationUtils.fromJsonString(callbackJson.toString(), OpenCustomPluginDTO.class);
        // The display text is the description and the address joined by a slash; for example,
        // "Bank" and "a.b.C" give "Bank/a.b.C". updateFieldValue rebuilds the same format from the
        // tag.
        String pluginStr = customPluginDTO.getPluginDesc() + "/" + customPluginDTO.getPluginAddress();

        // 设置显示文本信息，及隐藏的标签信息
        getModel().setValue("customplugin_text", pluginStr);
        String subStr = pluginStr.length() >= 255 ? pluginStr.substring(0, 254) : pluginStr;
        getModel().setValue("customplugin", subStr);
        // The tag keeps the raw JSON so the dialog can be reopened with it.
        getModel().setValue("customplugin_tag", callbackJson);
    }

    /**
     * @Description: 取值匹配规则处理
     */
    private void handleValueMatchConfig(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return;
        }

        // An empty result leaves both text and tag unchanged, and an empty parsed list clears both
        // inside updateValueMatchConfig. Only a non-empty list refreshes the text first and then
        // reaches the tag write below.
        String returnValue = (String) returnData.getOrDefault("returndata.valuematchconfig", "");
        if (updateValueMatchConfig(returnValue)) return;

        // 正常情况
        getModel().setValue("h_valuematchconfig_tag", returnValue);
    }

    /**
     * @param value 取值匹配规则的配置信息
     * @Description: 更新页面 - “取值匹配规则”的描述，返回值 true-表示异常或未设置东西；false-正常
     */
    private boolean updateValueMatchConfig(String value) {
        // 未设置
        if (EmptyUtil.isEmpty(value)) {
            return true;
        }

        // Trace: rule 1 has dim "Org", a known relation named N, field "Bank" and second field
        // "Acct"; rule 2 has dim "Cur", an unknown relation and a null field. Together they give
        // “Org“ N “Bank/Acct“ and “Cur“ ““.
        List<OpenMatchRuleDTO> paramList = SerializationUtils.fromJsonStringToList(value, OpenMatchRuleDTO.class);
        // 解析结果为空时，清空显示值及标签值
        if (CollectionUtils.isEmpty(paramList)) {
            getModel().setValue("h_valuematchconfig_text", "");
            getModel().setValue("h_valuematchconfig_tag", "");
            return true;
        }

        int index = 1;
        StringBuilder showText = new StringBuilder();
        for (OpenMatchRuleDTO openMatchRuleDTO : paramList) {
            showText.append('\u201c').append(openMatchRuleDTO.getDimName()).append('\u201c').append(' ');
            // 映射关系
            MatchRuleMapRelationEnum mapRelationEnum = MatchRuleMapRelationEnum.getEnumByCode(
                    openMatchRuleDTO.getMapRelation());
            if (mapRelationEnum != null) {
                showText.append(mapRelationEnum.getName()).append(' ');
            }
            showText.append('\u201c').append(StringUtils.getStringValue(openMatchRuleDTO.getBusinessFieldName(), ""));
            String secondBusinessFieldName = openMatchRuleDTO.getSecondBusinessFieldName();
            if (StringUtils.isNotEmpty(secondBusinessFieldName)) {
                showText.append('/').append(secondBusinessFieldName);
            }
            showText.append('\u201c');
            // index counts from 1, so "and" is appended after every rule except the last.
            if (index < paramList.size()) {
                showText.append(' ').append("and").append(' ');
            }
            index ++ ;
        }
        // 设置显示文本信息
        getModel().setValue("h_valuematchconfig_text", showText);
        return false;
    }

    /**
     * @Description: 适用维度组合处理
     */
    private void handleDimCombina(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return;
        }
        String dimCommonList = (String) returnData.get("returndata.dimcombain.commonlist");
        // The common list is cached before the value is checked, so even an empty selection
        // updates the list that both dialogs later receive.
        getPageCache().put("dimcombina.commonlist", dimCommonList);

        String returnValue = (String) returnData.get("returndata.dimcombain.value");
        // updateDimCombinaName writes the text before dimcombina is set. The propertyChanged
        // raised by setting dimcombina then rebuilds the description from the new text, and it
        // clears the match rules if the value changed.
        if (updateDimCombinaName(returnValue)) return;

        // 正常情况
        getModel().setValue("dimcombina", returnValue);
    }

    /**
     * @Description: 更新页面 - “适用维度组合”的描述，返回值 true-表示异常或未设置东西；false-正常
     */
    private boolean updateDimCombinaName(String value) {
        // 未设置
        if (EmptyUtil.isEmpty(value)) {
            return true;
        }

        List<OpenValueRuleDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(value, OpenValueRuleDimCombinaDTO.class);
        if (CollectionUtils.isEmpty(paramList)) {
            getModel().setValue("dimcombina_text", "");
            getModel().setValue("dimcombina", "");
            return true;
        }

        List<Long> memberIds = paramList.stream().map(OpenValueRuleDimCombinaDTO::getDimensionMemberId).collect(Collectors.toList());
        // Empty names are skipped; for example, members (1,"A"), (2,"") and (3,"C") give "A/C".
        // The database is queried only when every name is empty.
        String names = paramList.stream().map(OpenValueRuleDimCombinaDTO::getDimensionMemberName).filter(EmptyUtil::isNoEmpty).collect(Collectors.joining("/"));
        if (EmptyUtil.isEmpty(names)) {
            // 成员均无名称时，按id查询名称，并保持原有顺序拼接
            DynamicObjectCollection memberNames = QueryServiceHelper.query("cff_member", "id,name", new QFilter[]{new QFilter("id", "in", memberIds)});
            // Query rows are sorted by each id's position in memberIds to keep the selection
            // order; for example, ids [7,3] returned as 3,7 are ordered back to 7,3. Ids that are
            // not found are left out.
            names = memberNames.stream().filter(Objects::nonNull)
                    .sorted(Comparator.comparing(o -> memberIds.indexOf(o.getLong("id"))))
                    .map(i -> i.getString("name"))
                    .collect(Collectors.joining("/"));
        }

        getModel().setValue("dimcombina_text", names);
        return false;

    }

    /**
     * @Description: 根据数据源控制必录
     */
    private void updateMustInput() {
        String dataSource = (String) getModel().getValue("datasource");
        // An empty or unknown code gives null, so isStock is false and the custom plugin becomes
        // the required input.
        boolean isStock = OpeningRuleDataSourceEnum.STOCK_BALANCE == OpeningRuleDataSourceEnum.getEnumByCode(dataSource);
        // For stock balance, each calculation item needs a name and a formula. For any other
        // source, the custom plugin is required instead.
        getView().<EntryGrid>getControl("expressentry").setMustInput("calaformula", isStock);
        getView().<EntryGrid>getControl("expressentry").setMustInput("calaname", isStock);
        getView().<FieldEdit>getControl("customplugin_text").setMustInput(!isStock);
    }

    /**
     * @Description: 数据来源切换时，根据选择类型，清空对应不可编辑字段的值
     */
    private void cleanFieldValue() {
        String dataSource = (String) getModel().getValue("datasource");
        OpeningRuleDataSourceEnum enumByCode = OpeningRuleDataSourceEnum.getEnumByCode(dataSource);

        // 1、切换了本币储值
        if (OpeningRuleDataSourceEnum.STOCK_BALANCE == enumByCode) {
            // Switching to stock balance clears all three plugin fields: the stored text, the JSON
            // tag and the display text.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "customplugin", "");
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "customplugin_tag", "");
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "customplugin_text", "");
        }

        // 2、切换了自定义值
        if (OpeningRuleDataSourceEnum.CUSTOM_VAL == enumByCode) {
            // 删除所有计算项
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection expressEntry = dataEntity.getDynamicObjectCollection("expressentry");
            // 从末行开始删除，避免删除后行号前移导致漏删
            for (int i = expressEntry.size() - 1; i >= 0; i--) {
                getModel().deleteEntryRow("expressentry", i);
            }
            // After the old rows are removed, one blank row is added and the grid is refreshed, so
            // the entry is not left without rows.
            getModel().createNewEntryRow("expressentry");
            getView().updateView("expressentry");
        }
    }

    /**
     * @Description: 根据已有的表单数据，初始化显示值
     */
    private void updateFieldValue() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // The dirty flag is captured before the setValue calls below, which mark the model as
        // changed, so it can be restored at the end.
        boolean dataChanged = getModel().getDataChanged();

        // The display text is first taken from the stored plugin column. It is replaced further
        // down whenever the JSON tag is present.
        getModel().setValue("customplugin_text", dataEntity.getString("customplugin"));

        // 更新适用维度组合
        updateDimCombinaName(dataEntity.getString("dimcombina"));
        // 更新取值匹配规则描述
        updateValueMatchConfig(dataEntity.getString("h_valuematchconfig_tag"));

        // 更新适用条件 - 表达式编辑器展示值转换
        int index = 0;
        // index follows each row's position, including rows without a tag, so each condition's
        // text lands in the same row as its tag.
        DynamicObjectCollection expressEntry = dataEntity.getDynamicObjectCollection("expressentry");
        for (DynamicObject express : expressEntry) {
            String calcConditionTag = express.getString("calacondition_tag");
            if (EmptyUtil.isNoEmpty(calcConditionTag)) {
                CRCondition filterObj = SerializationUtils.fromJsonString(calcConditionTag, CRCondition.class);
                String description = "";
                // A translated expression that is only blanks leaves the description empty.
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    description = filterObj.getExprTran();
                }
                getModel().setValue("calacondition_text", description, index);
            }
            index++;
        }

        // 自定义插件表单展示
        String pluginStr = dataEntity.getString("customplugin_tag");
        if (StringUtils.isNotEmpty(pluginStr)) {
            OpenCustomPluginDTO customPlugin = SerializationUtils.fromJsonString(pluginStr, OpenCustomPluginDTO.class);
            String pluginText = customPlugin.getPluginDesc() + "/" + customPlugin.getPluginAddress();
            getModel().setValue("customplugin_text", pluginText);
        }

        // 如果原先没改动过，更新上面的字段后，得再次设置为false
        if (!dataChanged) {
            getModel().setDataChanged(false);
        }

    }

    /**
     * @Description: 更新公式描述
     */
    private void updateExpressDesc() {
        Object dimCombinaObj = getModel().getValue("dimcombina_text");
        // A null dimcombina_text gives an empty left side, so the description starts with "=".
        String leftDesc = Objects.nonNull(dimCombinaObj) ? dimCombinaObj.toString() : "";

        // 计算表达式，如R=X0*X1
        StringBuilder expressFormula = new StringBuilder("R");
        // 拼接计算描述：维度组合=计算项名称组合
        StringBuilder expressDesc = new StringBuilder(leftDesc);
        expressDesc.append("=");
        expressFormula.append("=");
        StringBuilder rightDescBuilder = new StringBuilder();
        StringBuilder rightExpressFormula = new StringBuilder();
        // index rises only for rows that pass both checks, so the placeholders run X0, X1, ...
        // without gaps even when rows are skipped.
        int index = 0;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("expressentry");
        for (DynamicObject entry : entryEntity) {
            String name = entry.getString("calaname");
            // 名称有值，才进行计算，其他无效
            if (StringUtils.isEmpty(name)) {
                continue;
            }

            String calcFormula = entry.getString("calaformula");
            CalcFormulaEnum formulaEnum = CalcFormulaEnum.getByCode(calcFormula);
            if (formulaEnum == null) {
                continue;
            }

            // Each term is the row's formula text followed by its name, and the formula tag gets
            // the same formula text followed by X and the running index.
            String rightDesc = formulaEnum.getFormula() + name;
            rightDescBuilder.append(rightDesc);
            rightExpressFormula.append(formulaEnum.getFormula()).append("X").append(index);
            index++;
        }

        // 以加法开始的，删除首字符
        if (rightDescBuilder.toString().startsWith(CalcFormulaEnum.PLUS.getFormula())) {
            rightDescBuilder.deleteCharAt(0);
            rightExpressFormula.deleteCharAt(0);
        }

        expressDesc.append(rightDescBuilder);
        expressFormula.append(rightExpressFormula);
        // Only a bare "=", which means no dimension text and no valid rows, clears the expression
        // field.
        if ("=".equals(expressDesc.toString())) {
            getModel().setValue("expression", "");
        } else {
            String exDesc = expressDesc.toString();
            if (expressDesc.length() >= 255) {
                exDesc = expressDesc.substring(0, 254);
            }
            // 保存公式描述
            getModel().setValue("expression", exDesc);
            // 保存隐藏的计算公式表达式
            getModel().setValue("expression_tag", expressFormula);
        }
    }
}

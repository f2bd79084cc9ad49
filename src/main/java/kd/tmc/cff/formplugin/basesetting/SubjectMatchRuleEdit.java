/*
 * Edit form plugin for subject match rules. Each rule is bound to a body system and a business
 * bill, and its entry rows hold conditions. The subject and default-subject lookups are narrowed
 * to the rule's body system. Clicking the condition field opens a modal condition designer built
 * from the chosen bill's fields. The designer's JSON comes back through closedCallBack and is
 * stored on the current entry row, both as raw JSON and as readable text. A new rule takes its
 * body system from the parent view's page cache, which the list plugin fills under the same
 * "bodysys" key. Loaded rules become read-only when enabled and keep key fields locked otherwise.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.common.enums.FlowEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

public class SubjectMatchRuleEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, ClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit subject = getControl("subject");
		subject.addBeforeF7SelectListener(this);
		
		BasedataEdit defSubject = getControl("defsubject");
		defSubject.addBeforeF7SelectListener(this);
		
		// The condition field acts as a button; clicking it leads to showConditionForm.
		this.addClickListeners(new String[] { "condition" });
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		initBodySys();
	}
	@Override
	public void afterLoadData(EventObject e) {
		// Only records read from the database get status changes; a new record keeps its default
		// editable state.
		boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (fromDatabase) {
			// An enabled rule ("1") opens read-only as a whole. A disabled one stays editable,
			// except for number, body system and business bill.
			if (StringUtils.equals((String) this.getModel().getValue("enable"), "1")) {
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			} else {
				TmcViewInputHelper.registerDisableStatus(this.getView(), new String[] { "number", "bodysys", "businessbill" });
			}
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (EmptyUtil.equals(propName, "businessbill")) {
			// Entry conditions refer to the previous bill's fields, so every entry row is dropped
			// when the bill changes.
			this.getModel().deleteEntryData("entry");
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if ("condition".equals(key)) {
			showConditionForm();
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Empty return data leaves the row's existing condition untouched.
		if ("conditiondata".equals(event.getActionId()) && EmptyUtil.isNoEmpty(event.getReturnData())) {
			doConditionCallBack(event);
		}
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propName = event.getProperty().getName();
		if (EmptyUtil.equals(propName, "subject") || EmptyUtil.equals(propName, "defsubject")) {
			addFilterToSubject(event);
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
        if(EmptyUtil.equals(operateKey, "newentry")){
            // The count is taken before the new row is added. With 20 rows, 20 > 19 cancels the
            // add, so the entry never grows past 20 rows.
            if(getModel().getEntryRowCount("entry")>19){
                this.getView().showTipNotification(ResManager.loadKDString("分录行数最大可支持20行，请确认。", "SubjectMatchRuleEdit_0", "tmc-cff-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
	}
	/**
	 * Builds the selectable field tree for the given bill entity and caches it as JSON under
	 * "treenodes". It uses header fields only and condition-type expressions. For an unknown
	 * entity, the cached tree is left empty.
	 */
	private void initFilterFields(String entityName) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if(mainEntityType == null){
            getPageCache().put("treenodes", "");
            
        }else{
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(mainEntityType);
            option.setReadEntryEntity(false);
            option.setExprType(ExpressionType.Condition);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            clearField(tree);
            getPageCache().put("treenodes", SerializationUtils.toJsonString(tree));
            String nonFdStr = getPageCache().get("non_fields");
            if(nonFdStr == null){
                getPageCache().put("non_fields", SerializationUtils.toJsonString(result.getNonFields()));
            }else{
                // Non-fields are merged with those cached earlier on this page, so the set grows
                // across bills chosen in the same session.
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                getPageCache().put("non_fields", SerializationUtils.toJsonString(nonSet));
            }
        }
    }

    /**
     * Prunes only the first level of the tree. It drops nodes that have children of their own, and
     * nodes whose text is empty or the localized "unnamed" label, so only named leaf fields remain
     * at the top.
     */
    private void clearField(TreeNode tree) {
        List<TreeNode> children = tree.getChildren();
        List<TreeNode> waiteDeleteChil = new ArrayList<>();
        for(TreeNode child:children){
            if(EmptyUtil.isNoEmpty(child.getChildren())){
                //有子叶子节点的移出
                waiteDeleteChil.add(child);
            }
            //屏蔽掉未命名字段节点
            if(EmptyUtil.isEmpty(child.getText())||child.getText().equals(ResManager.loadKDString("未命名", "", "", new Object[0]))){
                waiteDeleteChil.add(child);
            }
        }
        if(EmptyUtil.isNoEmpty(waiteDeleteChil)){
            // A node that matches both rules is listed twice; removeAll still removes it once.
            children.removeAll(waiteDeleteChil);
        }
    }

    private void showConditionForm() {
        DynamicObject businessBill = (DynamicObject)this.getModel().getValue("businessbill");
        if (EmptyUtil.isEmpty(businessBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择适用业务单据。", "SubjectMatchRuleEdit_1", "tmc-cff-formplugin", new Object[0]));
        } else {
            this.initFilterFields(businessBill.getString("number"));
            // The callback writes to whatever row is current when the designer closes, not to this
            // saved index.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            String fieldNodes = getPageCache().get("treenodes");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fpm_apply_conditio");
            String conditionJson = (String)this.getModel().getValue("conditiondata_tag", rowIndex);
            showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", false);
            // The row's stored condition JSON is passed as the formula so the designer opens
            // prefilled; for a row without one, the value is null.
            showParameter.getCustomParams().put("formula", conditionJson);
            showParameter.getCustomParams().put("entitynumber", businessBill.getString("number"));
            showParameter.getCustomParams().put("treenodes", fieldNodes);
            showParameter.setCustomParam("non_fields", getPageCache().get("non_fields"));
            // The action id "conditiondata" is the one that closedCallBack checks before applying
            // the result.
            showParameter.setCloseCallBack(new CloseCallBack(this, "conditiondata"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    private void doConditionCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String str = (String) closedCallBackEvent.getReturnData();
        int row = this.getModel().getEntryCurrentRowIndex("entry");
        // The raw JSON goes to conditiondata_tag so it can be reopened later. The parsed
        // expression text goes to the visible condition field.
        CRCondition filterObj = SerializationUtils.fromJsonString(str, CRCondition.class);
        this.getModel().setValue("conditiondata_tag", str, row);
        String desp = "";
        // Trimming is used only to test for blank text; the stored description keeps its original
        // spacing.
        if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
            desp = filterObj.getExprTran();
        }
        // Long text is cut to its first 1024 characters; a 1500-character description keeps
        // characters 0 to 1023.
        if (desp.length() > 1024) {
            desp = desp.substring(0, 1024);
        }
        this.getModel().setValue("condition", desp, row);
    }

    private void initBodySys() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String modelId = parentView.getPageCache().get("bodysys");
        if (null == modelId) {
            return;
        }
        // 91 为 '[' 的字符码，缓存值为数组形式时取第一个
        if (modelId.indexOf(91) != -1) {
            // For example, "[123, 456]" becomes "123, 456", splits into "123" and " 456", and the
            // trimmed first value "123" is used.
            String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
            modelId = modelIdArr[0].trim();
        }
        // A value that is not all digits leaves bodysys unset rather than failing.
        if (!StringUtils.isNumeric(modelId)) {
            return;
        }
        this.getModel().setValue("bodysys", modelId);
    }

    private void addFilterToSubject(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        if (bodySys == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "SubjectMatchRuleEdit_2", "tmc-cff-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // Subjects must belong to the rule's body system, have an inflow or outflow direction, and
        // have ways other than "1".
        QFilter qFilter = new QFilter("bodysysmanage", "=", bodySys.getPkValue())
                .and("flow", "in", Arrays.asList(FlowEnum.INFLOW.getValue(), FlowEnum.OUTFLOW.getValue()))
                .and("ways", "!=", "1");
        // The body system key is also handed to the lookup list as the custom parameter
        // "customBodySys".
        showParameter.setCustomParam("customBodySys", bodySys.getPkValue());
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

}

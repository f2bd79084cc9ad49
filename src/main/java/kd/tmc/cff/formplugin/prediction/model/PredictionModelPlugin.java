/*
 * Drives the prediction model form, which binds one body system to a tree entry of subjects
 * (items_treeentry) and an entry of related dimensions and detail plan fields. A new form takes
 * its system id from the parent page cache. It is locked instead when that system already has a
 * model. Binding restores enable states and display texts from stored values through
 * initPageByView. Subject selection and synchronisation run the same chain: remove stale rows, add
 * missing tree rows, default each row's input type, then seed formulas for rows whose type was
 * reset. Dialogs opened here report back through closedCallBack, routed by the action id given to
 * each CloseCallBack.
 */
package kd.tmc.cff.formplugin.prediction.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DetailDimTypeEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.cff.common.enums.PeriodDirectionEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.cff.common.enums.TreeDataSelectedType;
import kd.tmc.cff.common.enums.WaysEnum;
import kd.tmc.cff.common.property.DetailPlanFieldsProp;
import kd.tmc.cff.common.result.TreeDataSelectedReturnData;
import kd.tmc.cff.formplugin.basesetting.dto.BaseMemberTreeDTO;
import kd.tmc.cff.formplugin.basesetting.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.cff.utils.DimMemberTreeUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Dialog callbacks and property changes find their target row through the entry's current row
 * index. A returned value is therefore written to whichever row of items_treeentry or
 * relateddim_entry is focused when it arrives.
 */
public class PredictionModelPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}
	
	/**
	 * Only keys registered here reach click. items_inputmodel and relateddim_member open selection
	 * dialogs, and the expand/collapse keys toggle the subject tree.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("items_inputmodel", "items_applycondition", "expandall", "expandalldes", "closeall", "closealldes", "relateddim_member");
	}
	
	/**
	 * Only a form opened from a parent page gets a preset system.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			String modelId = parentView.getPageCache().get("cache:predictionmodel:bodysys:id");
			if (Objects.isNull(modelId)) {
				return;
			}
			// The cached value may be a bare id or a bracketed list such as "[1001, 1002]". A list
			// is reduced to its first element, "1001". Anything non-numeric leaves the system
			// empty.
			if (modelId.contains("[")) {
				String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
				modelId = modelIdArr[0].trim();
			}
			if (!StringUtils.isNumeric(modelId)) {
				return;
			}
			Long systemId = Long.valueOf(modelId);
			// If the system already owns a model, the system is not bound and the page is made
			// read-only. This keeps at most one model per system.
			boolean validateFlag = this.validatePredictionModelMaxSize(systemId);
			if (validateFlag) {
				this.getModel().setValue("bodysys", systemId);
			} else {
				this.setNoneEditablePage();
			}
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView iFormView = this.getView();
		FormShowParameter fsp = iFormView.getFormShowParameter();
		fsp.setCaption(ResManager.loadKDString("预测模型配置", "PredictionModelPlugin_0", "tmc-cff-formplugin", new Object[0]));
	}
	
	/**
	 * EDIT restores row states and locks the page when the model is enabled. ADDNEW restores row
	 * states and builds the default related-dimension rows.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(Boolean.FALSE, new String[] { "closeall", "closealldes" });
		boolean enable = this.getModel().getDataEntity().getBoolean("enable");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.EDIT == status) {
			this.initPageByView();
			if (enable) {
				this.setNoneEditablePage();
			}
		}
		if (OperationStatus.ADDNEW == status) {
			this.initPageByView();
			this.initialRelatedDimEntryIfNeed();
		}
		// Every status ends here with the tree collapsed and the expand buttons shown.
		// closeAll(true) also runs initPageByView once more after setting the collapse flag.
		this.closeAll(true);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctr = (Control) evt.getSource();
		String key = ctr.getKey();
		// The dialog keys act on the current row of their own entry. Expand and collapse each have
		// two button keys that trigger the same action.
		switch (key) {
		case "items_inputmodel":
			this.showItemsEntryInputModelF7();
			break;
		case "relateddim_member":
			this.showSelectRelatedDimMemberF7(this.getModel().getEntryCurrentRowIndex("relateddim_entry"));
			break;
		case "expandall":
		case "expandalldes":
			this.expandAll();
			break;
		case "closeall":
		case "closealldes":
			this.closeAll(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 全部展开
	 */
	private void expandAll() {
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("items_treeentry");
		// initPageByView runs again after the collapse flag changes, so per-row enable states are
		// re-applied before the grid is refreshed. Afterwards only the collapse buttons are
		// visible.
		treeEntryGrid.setCollapse(false);
		this.initPageByView();
		this.getView().updateView("items_treeentry");
		this.getView().setVisible(Boolean.FALSE, new String[] { "expandall", "expandalldes" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "closeall", "closealldes" });
	}
	
	/**
	 * 全部收起
	 * 
	 * @param needUpdateView 是否刷新树形表
	 */
	private void closeAll(boolean needUpdateView) {
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("items_treeentry");
		// When needUpdateView is false, only the button visibility is switched and the grid is
		// left as it is.
		if (needUpdateView) {
			treeEntryGrid.setCollapse(true);
			this.initPageByView();
			this.getView().updateView("items_treeentry");
		}
		this.getView().setVisible(Boolean.TRUE, new String[] { "expandall", "expandalldes" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "closeall", "closealldes" });
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Each case matches the action id set on the CloseCallBack when that dialog was opened. A
		// null return value changes nothing in every case.
		String actionId = event.getActionId();
		switch (actionId) {
		case "callback_select_subject":
			TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) event.getReturnData();
			if (returnData != null) {
				Set<String> rightTreeIdSet = returnData.getRightTreeIdSet();
				// A subject selection that returns no ids is taken as "no subjects wanted", so the
				// whole subject entry is cleared.
				if (CollectionUtils.isEmpty(rightTreeIdSet)) {
					this.getModel().deleteEntryData("items_treeentry");
					break;
				}
				// The right tree ids arrive as strings. They are parsed to Long and de-duplicated
				// before doAssign loads them, e.g. "7","7","9" becomes 7, 9.
				this.doAssign(rightTreeIdSet.stream().map(Long::valueOf).distinct().toArray());
			}
			break;
		case "callback_formula_edit":
			// The formula editor returns a map with expressiondesc and expression, which is
			// written to the focused subject row.
			this.setItemsEntryInputModel((Map<String, String>) event.getReturnData(), this.getModel().getEntryCurrentRowIndex("items_treeentry"));
			break;
		case "callback_select_related_dim_member":
			this.setRelatedDimMember((TreeDataSelectedReturnData) event.getReturnData(), this.getModel().getEntryCurrentRowIndex("relateddim_entry"));
			break;
		case "callback_select_openingvaluerule":
			// The opening value rule list returns its selected rows, and their primary keys become
			// the row's rule ids.
			this.setOpeningValueRuleInputModel((ListSelectedRowCollection) event.getReturnData(), this.getModel().getEntryCurrentRowIndex("items_treeentry"));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		// Dispatches on the operation key. selectsubject opens the subject dialog, syncallsubject
		// rebuilds the tree from every enabled subject, and resetdim appends missing
		// related-dimension rows.
		switch (key) {
		case "selectsubject":
			this.showSelectSubjectF7();
			break;
		case "syncallsubject":
			this.syncAllSubject();
			break;
		case "resetdim":
			this.loadNewRelatedDimEntryRowIfNeed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		switch (name) {
		case "items_inputtype":
			// The type change is applied only if validateLegalInputValue accepts it. On rejection
			// that method has already restored the old value without raising another change event.
			if (this.validateLegalInputValue(e)) {
				this.itemsEntryInputTypeChanged(e);
			}
			break;
		case "items_inputscheme":
			// Clearing the scheme, as itemsEntryInputTypeChanged does, also lands in this case. It
			// stops at the empty check below.
			int row = this.getModel().getEntryCurrentRowIndex("items_treeentry");
			DynamicObject schemeDy = (DynamicObject) this.getModel().getValue("items_inputscheme", row);
			if (EmptyUtil.isNoEmpty(schemeDy)) {
				Long schemeId = (Long) schemeDy.getPkValue();
				// The rule is reloaded with only the three fields that setItemsEntryInputSchemeVal
				// reads.
				schemeDy = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cff_matchrule", String.join(",", "id", "businessbill", "applycondition_real_TAG"));
				this.setItemsEntryInputSchemeVal(schemeDy, row);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 同步科目
	 */
	private void syncAllSubject() {
		DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysys");
		String parentIdProp = "parent.id";
		// Loads every enabled subject member of the body system in sortcode order. It then runs
		// the same chain as doAssign, so subjects no longer enabled in the system disappear from
		// the entry and new ones are added. Each step uses the set produced by the step before it,
		// so the order of the four calls matters.
		Map<Object, DynamicObject> allSubjectMap = TmcDataServiceHelper.loadFromCache("cff_member",
				String.join(",", "id", "number", "name", "level", parentIdProp, "isleaf"),
				new QFilter[] {new QFilter("bodysysmanage", "=", systemDy.getPkValue()),
						new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()),
						new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()) }, "sortcode");
		// With no enabled subjects at all, the entry is left untouched rather than cleared.
		if (allSubjectMap.isEmpty()) {
			return;
		}
		List<DynamicObject> allSubjectDyList = new ArrayList<>(allSubjectMap.values());
		List<BaseMemberTreeDTO> baseMemberTreeList = BaseMemberTreeDTO.convertToBaseMemberTree(allSubjectDyList);
		Set<Long> existSubjectIdSet = this.deleteItemsEntrySubjectIfNeed(baseMemberTreeList);
		this.setItemsEntrySubjectFieldV2(baseMemberTreeList, existSubjectIdSet);
		Set<Long> updateSubjectIdSet = this.initialItemsEntryInputTypeVal(existSubjectIdSet);
		this.initialItemsEntryInputModel(updateSubjectIdSet);
	}
	
	/**
	 * 删除项目集录入列表中不存在的科目
	 * 
	 * @param baseMemberTreeList 所有科目树
	 * @return 删除后的剩余科目
	 */
	private Set<Long> deleteItemsEntrySubjectIfNeed(List<BaseMemberTreeDTO> baseMemberTreeList) {
		// 已存在在项目集录入列表的科目
		DynamicObjectCollection itemsEntry = this.getModel().getEntryEntity("items_treeentry");
		// Collects the subject ids already in the entry. This set is edited in place below and
		// returned as the subjects that survive.
		Set<Long> existSubjectIdSet = itemsEntry.stream().map(dy -> dy.getDynamicObject("items_subject")).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		// 所有科目id集合
		Set<Long> newestSubjectIdSet = new HashSet<>(16);
		// Walks the whole tree with an explicit stack, so children of any depth are counted.
		// Visiting order does not matter because only membership is recorded.
		Deque<BaseMemberTreeDTO> stack = new LinkedList<>();
		baseMemberTreeList.forEach(stack::push);
		while (!stack.isEmpty()) {
			BaseMemberTreeDTO baseMemberTree = stack.pop();
			newestSubjectIdSet.add(baseMemberTree.getId());
			List<BaseMemberTreeDTO> children = baseMemberTree.getChildren();
			if (CollectionUtils.isNotEmpty(children)) {
				children.forEach(stack::add);
			}
		}
		// 构建所有已存在科目中，在最新科目数中没有的科目，需要删除的
		Set<Long> deleteSubjectIdSet = new HashSet<>(16);
		// Example: the entry holds 1, 2 and 3 and the tree holds 1, 3 and 4. Id 2 is removed from
		// the returned set and its row deleted. Id 4 is left for setItemsEntrySubjectFieldV2 to
		// add.
		Iterator<Long> it = existSubjectIdSet.iterator();
		while (it.hasNext()) {
			Long subjectId = it.next();
			if (!newestSubjectIdSet.contains(subjectId)) {
				it.remove();
				deleteSubjectIdSet.add(subjectId);
			}
		}
		// 进行删除操作
		if (CollectionUtils.isNotEmpty(deleteSubjectIdSet)) {
			// Rows are found by scanning the entry, so every row holding a removed id is deleted
			// in one call.
			int[] rowArray = this.loadSubjectRowInItemsEntry(deleteSubjectIdSet);
			this.getModel().deleteEntryRows("items_treeentry", rowArray);
		}
		return existSubjectIdSet;
	}
	
	/**
	 * 设置项目集录入中的科目字段，包含层级的处理
	 *
	 * @param baseMemberTreeList 科目父节点集合
	 * @param existSubjectIdSet  列表中已经存在的科目
	 */
	private void setItemsEntrySubjectFieldV2(List<BaseMemberTreeDTO> baseMemberTreeList, Set<Long> existSubjectIdSet) {
		// Only top-level nodes are handled in this loop. A node not already present gets a new row
		// at the end of the entry, its subject written through setValWithoutDataChanged. Its
		// children are then placed under that row by createItemsEntryChildrenRowAndSet.
		IDataModel iDataModel = this.getModel();
		for (BaseMemberTreeDTO baseMemberTree : baseMemberTreeList) {
			Long subjectId = baseMemberTree.getId();
			int curRow = -1;
			if (!existSubjectIdSet.contains(subjectId)) {
				curRow = iDataModel.createNewEntryRow("items_treeentry");
				TmcViewInputHelper.setValWithoutDataChanged(iDataModel, "items_subject", subjectId, curRow);
			}
			List<BaseMemberTreeDTO> children = baseMemberTree.getChildren();
			if (CollectionUtils.isNotEmpty(children)) {
				// An existing parent gets no new row, so its current position is found by
				// scanning. A remembered index could be stale after rows were inserted for earlier
				// nodes.
				if (curRow < 0) {
					curRow = this.getSubjectRowInItemsEntry(subjectId);
				}
				this.createItemsEntryChildrenRowAndSet(children, curRow, existSubjectIdSet);
			}
		}
	}
	
	/**
	 * 获取项目录入列表中科目所在的行号
	 * 
	 * @param subjectId 科目id
	 * @return 科目所在行号，如果没有则返回为-1
	 */
	private int getSubjectRowInItemsEntry(Long subjectId) {
		// Delegates to the set-based lookup with a one-element set and takes the first hit.
		// Returns -1 when the subject is not in the entry.
		Set<Long> subjectIdSet = new HashSet<>(2, 1.0f);
		subjectIdSet.add(subjectId);
		int[] rowArray = this.loadSubjectRowInItemsEntry(subjectIdSet);
		return rowArray.length > 0 ? rowArray[0] : -1;
	}
	
	/**
	 * 获取项目录入列表中科目所在的行号
	 *
	 * @param subjectIdSet 科目id集合
	 * @return 科目所在行号数组
	 */
	private int[] loadSubjectRowInItemsEntry(Set<Long> subjectIdSet) {
		IDataModel iDataModel = this.getModel();
		DynamicObjectCollection itemsEntry = iDataModel.getEntryEntity("items_treeentry");
		List<Integer> rowList = new ArrayList<>(subjectIdSet.size());
		// Every row must carry a subject. Matching indexes are collected in ascending row order.
		for (int i = 0; i < itemsEntry.size(); i++) {
			DynamicObject entryRow = itemsEntry.get(i);
			DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
			Long subjectId = subjectDy.getLong("id");
			if (subjectIdSet.contains(subjectId)) {
				rowList.add(i);
			}
		}
		return rowList.stream().mapToInt(rowIndex -> rowIndex).toArray();
	}
	
	/**
	 * 从树形表中获取科目数据，并把科目数据和已有数据进行匹配，创建子行
	 * 
	 * @param baseMemberTreeList 科目树镜像结构
	 */
	private void createItemsEntryChildrenRowAndSet(List<BaseMemberTreeDTO> baseMemberTreeList, int parentIndex, Set<Long> existSubjectIdSet) {
		// Recursion ends at nodes without children.
		if (CollectionUtils.isEmpty(baseMemberTreeList)) {
			return;
		}
		IDataModel iDataModel = this.getModel();
		for (BaseMemberTreeDTO baseMemberTree : baseMemberTreeList) {
			Long subjectId = baseMemberTree.getId();
			// 插入行
			int curRow;
			// An existing child is located by scan and becomes the parent for its own children. A
			// missing child is inserted relative to parentIndex, which is the row of its parent
			// node.
			if (existSubjectIdSet.contains(subjectId)) {
				curRow = this.getSubjectRowInItemsEntry(subjectId);
			} else {
				curRow = iDataModel.insertEntryRow("items_treeentry", parentIndex);
				TmcViewInputHelper.setValWithoutDataChanged(iDataModel, "items_subject", subjectId, curRow);
			}
			List<BaseMemberTreeDTO> children = baseMemberTree.getChildren();
			// 递归构建子节点
			this.createItemsEntryChildrenRowAndSet(children, curRow, existSubjectIdSet);
		}
	}
	
	/**
	 * 初始化录入列表录入方法的默认值
	 * 
	 * @param remainSubjectIdSet 同步后剩余的科目（历史数据）
	 * @return 更新的科目id，本次更新的科目
	 */
	private Set<Long> initialItemsEntryInputTypeVal(Set<Long> remainSubjectIdSet) {
		// Decides each row's input type from the subject's ways, beginorendmark and isleaf.
		// Categories are tested in a fixed order: stock in/out default, period-begin default,
		// summary item, formula term, then anything else. A row keeps its current type only when
		// its subject survived and the type is allowed for its category. Otherwise the type is
		// reset, the input model cleared and the subject id returned. Values are written without
		// property change events, so itemsEntryInputTypeChanged never runs from here.
		DynamicObjectCollection itemsEntry = this.getModel().getEntryEntity("items_treeentry");
		IDataModel model = this.getModel();
		IFormView iFormView = this.getView();
		Set<Long> updateSubjectIdSet = new HashSet<>(16);
		for (int row = 0; row < itemsEntry.size(); row++) {
			DynamicObject entryRow = itemsEntry.get(row);
			DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
			Long subjectId = subjectDy.getLong("id");
			String way = subjectDy.getString("ways");
			String beginOrEndMark = subjectDy.getString("beginorendmark");
			boolean isLeaf = subjectDy.getBoolean("isleaf");
			// needcoverdata starts disabled on every row. It is re-enabled only when the row
			// already held STOCK_IN_OUT before this pass.
			this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_needcoverdata"});
			// 先获取上次添加的科目录入方式
			String existInputTypeStr = entryRow.getString("items_inputtype");
			PredictionInputTypeEnum existInputTypeEnum = ITypeEnum.getByNumber(existInputTypeStr, PredictionInputTypeEnum.class);
			if (this.defaultStockInOutInputType(way, beginOrEndMark, isLeaf, row)) {
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputmodel" });
				if (existInputTypeEnum == PredictionInputTypeEnum.STOCK_IN_OUT) {
					this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_needcoverdata"});
				}
				// 如果剩余科目不包含该科目，或者历史数据中科目录入方式不在候选方式中，则默认设置为库存出入库，并更新该科目
				if (!remainSubjectIdSet.contains(subjectId) || !this.listStockInOutAvailableItems().contains(existInputTypeEnum)) {
					TmcViewInputHelper.setValWithoutPropChgEvt(iFormView, model, "items_inputtype", PredictionInputTypeEnum.STOCK_IN_OUT.getNumber(), row);
					this.resetInputModel(row);
					updateSubjectIdSet.add(subjectId);
				}
			} else if (this.defaultPeriodBeginPositionInputType(way, beginOrEndMark, isLeaf, row)) {
				this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_inputmodel" });
				// 如果剩余科目不包含该科目，或者历史数据中科目录入方式不在候选方式中，则默认设置为期初余额，并更新该科目
				if (!remainSubjectIdSet.contains(subjectId) || !this.listPeriodBeginPositionAvailableItems().contains(existInputTypeEnum)) {
					TmcViewInputHelper.setValWithoutPropChgEvt(iFormView, model, "items_inputtype", PredictionInputTypeEnum.PERIOD_BEGIN_POSITION.getNumber(), row);
					this.resetInputModel(row);
					updateSubjectIdSet.add(subjectId);
				}
			} else if (WaysEnum.isSummaryItem(way)) {
				// Summary items have a fixed type and no input model, so both fields are locked.
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputtype" });
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputmodel" });
				// 如果剩余科目不包含该科目，或者历史数据中科目录入方式不是汇总项，则默认设置为汇总项，并更新该科目
				if (!remainSubjectIdSet.contains(subjectId) || existInputTypeEnum != PredictionInputTypeEnum.SUMMARY_ITEM) {
					TmcViewInputHelper.setValWithoutPropChgEvt(iFormView, model, "items_inputtype", PredictionInputTypeEnum.SUMMARY_ITEM.getNumber(), row);
					this.resetInputModel(row);
					updateSubjectIdSet.add(subjectId);
				}
			} else if (WaysEnum.isFormulaTerm(way)) {
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputtype" });
				this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_inputmodel" });
				// 如果剩余科目不包含该科目，或者历史数据中科目录入方式不在候选方式中，则默认设置为公式项，并更新该科目
				if (!remainSubjectIdSet.contains(subjectId) || existInputTypeEnum != PredictionInputTypeEnum.FORMULA_TERM) {
					TmcViewInputHelper.setValWithoutPropChgEvt(iFormView, model, "items_inputtype", PredictionInputTypeEnum.FORMULA_TERM.getNumber(), row);
					this.resetInputModel(row);
					updateSubjectIdSet.add(subjectId);
				}
			} else {
				// The fallback always writes STOCK_IN_OUT and clears and disables the input model,
				// whatever the row held before. It always reports the subject as updated.
				TmcViewInputHelper.setValWithoutPropChgEvt(iFormView, model, "items_inputtype", PredictionInputTypeEnum.STOCK_IN_OUT.getNumber(), row);
				// 禁用所有录入方案
				this.disableInputModel(row);
				updateSubjectIdSet.add(subjectId);
			}
		}
		return updateSubjectIdSet;
	}
	
	/**
	 * 初始化录入方式的录入方式取值（公式）
	 * 
	 * @param updateSubjectId 录入方式由哪种改成另外一种的科目id
	 */
	private void initialItemsEntryInputModel(Set<Long> updateSubjectId) {
		// An empty entry needs no formulas.
		DynamicObjectCollection itemsEntry = this.getModel().getEntryEntity("items_treeentry");
		if (itemsEntry.isEmpty()) {
			return;
		}
		Set<Long> subjectIdSet = itemsEntry.stream()
				.map(dy -> dy.getDynamicObject("items_subject"))
				.map(DataEntityBase::getPkValue)
				.map(pk -> (Long) pk)
				.collect(Collectors.toSet());
		// Loads formula and formulavalue_tag for every subject in the entry in a single query
		// instead of one query per row.
		Map<Object, DynamicObject> subjectDyMap = TmcDataServiceHelper.loadFromCache("cff_member",
				String.join(",", "id", "formula", "formulavalue_tag"),
				new QFilter[] { new QFilter("id", "in", subjectIdSet) });
		for (int row = 0; row < itemsEntry.size(); row++) {
			DynamicObject entryRow = itemsEntry.get(row);
			DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
			Long subjectId = subjectDy.getLong("id");
			subjectDy = subjectDyMap.get(subjectId);
			String inputType = entryRow.getString("items_inputtype");
			PredictionInputTypeEnum inputTypeEnum = ITypeEnum.getByNumber(inputType, PredictionInputTypeEnum.class);
			// Only FORMULA_TERM rows whose type was just reset get the subject's default formula.
			// Rows that kept their type keep any formula edited earlier.
			if (inputTypeEnum == PredictionInputTypeEnum.FORMULA_TERM && updateSubjectId.contains(subjectId)) {
				Map<String, String> formulaMap = new HashMap<>(2, 1f);
				// The keys mirror the formula editor's return map, so setItemsEntryInputModel
				// handles both sources the same way.
				formulaMap.put("expressiondesc", subjectDy.getString("formula"));
				formulaMap.put("expression", subjectDy.getString("formulavalue_tag"));
				this.setItemsEntryInputModel(formulaMap, row);
			}
		}
	}
	
	private void showSelectSubjectF7() {
		DynamicObjectCollection itemsEntry = this.getModel().getEntryEntity("items_treeentry");
		// The subjects already in the entry are preselected in the tree dialog.
		List<Object> selectedSubjectIds = itemsEntry.stream().map(dy -> dy.getDynamicObject("items_subject")).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysys");
		// Only the ids of enabled subjects of this system are passed as selectable. The choice
		// comes back to closedCallBack under callback_select_subject.
		Map<Object, DynamicObject> allSubjectMap = TmcDataServiceHelper.loadFromCache("cff_member", "id",
				new QFilter[] { new QFilter("bodysysmanage", "=", systemDy.getPkValue()),
						new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()),
						new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()) }, "sortcode");
		DimMemberTreeUtils.buildMemberTreeCustomF7(DimMemberTreeUtils.memberTreeCustomParamBuilder()
				.filterDisable(true)
				.modelId((Long) systemDy.getPkValue())
				.plugin(this)
				.dimensionEnum(CffDimensionEnum.SUBJECT)
				.key("callback_select_subject")
				.treeDataSelectedCascadeType(TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT)
				.treeDataSelectedType(TreeDataSelectedType.SETPARENT)
				.selectedIds(selectedSubjectIds)
				.enableSelectedIds(new ArrayList<>(allSubjectMap.keySet()))
				.build());
	}
	
	/**
	 * 选择科目后，把选择的科目根据情况重新放入项目集列表
	 * 
	 * @param primaryKeyValues 选择的科目id
	 */
	private void doAssign(Object[] primaryKeyValues) {
		// The selection is treated as the complete wanted set. Subjects in the entry but not
		// selected are deleted, and missing ones are added with their tree structure. Members are
		// loaded in sortcode order, so new rows follow that order.
		String parentIdProp = "parent.id";
		Map<Object, DynamicObject> selectedSubjectMap = TmcDataServiceHelper.loadFromCache("cff_member",
				String.join(",", "id", "number", "name", "level", parentIdProp, "isleaf"),
				new QFilter[] { new QFilter("id", "in", primaryKeyValues) }, "sortcode");
		// If none of the chosen ids load, the entry is left unchanged.
		if (selectedSubjectMap.isEmpty()) {
			return;
		}
		List<DynamicObject> selectedSubjectList = new ArrayList<>(selectedSubjectMap.values());
		List<BaseMemberTreeDTO> baseMemberTreeList = BaseMemberTreeDTO.convertToBaseMemberTree(selectedSubjectList);
		Set<Long> existSubjectIdSet = this.deleteItemsEntrySubjectIfNeed(baseMemberTreeList);
		// 重新设置科目字段
		this.setItemsEntrySubjectFieldV2(baseMemberTreeList, existSubjectIdSet);
		// 根据科目属性设置科目录入方式默认值
		Set<Long> updateSubjectIdSet = this.initialItemsEntryInputTypeVal(existSubjectIdSet);
		// 根据增加的科目设置公式算法
		this.initialItemsEntryInputModel(updateSubjectIdSet);
	}
	
	/**
	 * 展开录入方案选择窗体
	 */
	private void showItemsEntryInputModelF7() {
		// The click acts on the focused subject row.
		int row = this.getModel().getEntryCurrentRowIndex("items_treeentry");
		String inputType = (String) this.getModel().getValue("items_inputtype", row);
		// Without an input type, the user is asked to choose one first.
		if (EmptyUtil.isEmpty(inputType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择预测方法。", "PredictionModelPlugin_3", "tmc-fpm-formplugin", new Object[0]));
			return;
		}
		Long systemId = (Long) ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
		Long subjectId = (Long) ((DynamicObject) this.getModel().getValue("items_subject", row)).getPkValue();
		// 按照不同的录入方式，弹出窗体有所不同
		PredictionInputTypeEnum inputTypeEnum = ITypeEnum.getByNumber(inputType, PredictionInputTypeEnum.class);
		// Only PERIOD_BEGIN_POSITION and FORMULA_TERM open a dialog. Any other type does nothing
		// on click.
		if (inputTypeEnum == PredictionInputTypeEnum.PERIOD_BEGIN_POSITION) {
			ListShowParameter lsp = ShowFormHelper.createShowListForm("cff_openingvaluerule", true);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			listFilterParameter.setFilter(new QFilter("bodysys", "=", systemId));
			listFilterParameter.setFilter(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
			// Limits the list to enabled rules of this system whose dimension combination names
			// the row's subject, as worked out by loadAvailableOpeningValueRuleIds.
			listFilterParameter.setFilter(new QFilter("id", "in", this.loadAvailableOpeningValueRuleIds(systemId, subjectId)));
			lsp.setListFilterParameter(listFilterParameter);
			lsp.setShowFilter(false);
			
			// For this type the real tag holds rule ids joined by commas, such as "11,12". They
			// are split and preselected in the list.
			String existData = (String) this.getModel().getValue("items_inputmodel_real_tag", row);
			if (EmptyUtil.isNoEmpty(existData)) {
				String[] ruleIdIdArrStr = existData.split(",");
				ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
				Arrays.stream(ruleIdIdArrStr)
				.map(Long::valueOf)
				.map(id -> {
					ListSelectedRow listSelectedRow = new ListSelectedRow();
					listSelectedRow.setPrimaryKeyValue(id);
					return listSelectedRow;
				}).forEach(selectedRowCollection::add);
				lsp.setListSelectedRowCollection(selectedRowCollection);
			}
			
			lsp.setCloseCallBack(new CloseCallBack(this, "callback_select_openingvaluerule"));
			this.getView().showForm(lsp);
		} else if (inputTypeEnum == PredictionInputTypeEnum.FORMULA_TERM) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("cff_subjectformula");
			DynamicObject subjectDy = TmcDataServiceHelper.loadSingleFromCache(subjectId, "cff_member",
					String.join(",", "formula", "formulavalue_tag"));
			String express = subjectDy.getString("formulavalue_tag");
			// The formula is editable while the model is not enabled. A new record is always
			// editable.
			boolean editable = !this.getModel().getDataEntity().getBoolean("enable") || this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
			// 反显数据
			String existData = (String) this.getModel().getValue("items_inputmodel_real_tag", row);
			// Without a saved formula, the editor opens on the subject's own formula. Otherwise
			// the saved JSON is parsed back into its description and expression.
			if (EmptyUtil.isEmpty(existData)) {
				parameter.setCustomParam("expressDesc", subjectDy.getString("formula"));
				parameter.setCustomParam("express", express);
			} else {
				InputModelSubjectFormulaDTO formulaDTO = InputModelSubjectFormulaDTO.getInstance(existData);
				parameter.setCustomParam("expressDesc", formulaDTO.getExpressionDesc());
				parameter.setCustomParam("express", formulaDTO.getExpression());
			}
			// 公式设置窗体非高级设置
			parameter.setCustomParam("enableSeniorFunc", false);
			parameter.setCustomParam("model", systemId);
			parameter.setCustomParam("id", subjectId);
			parameter.setCustomParam("editable", editable);
			parameter.setCaption(ResManager.loadKDString("计算表达式", "PredictionModelPlugin_5", "tmc-cff-formplugin", new Object[0]));
			parameter.setCloseCallBack(new CloseCallBack(this, "callback_formula_edit"));
			this.getView().showForm(parameter);
		}
	}
	
	/**
	 * 录入方案改变后，进行录入方案字段赋值
	 * 
	 * @param returnData 公式的显示值与取值
	 */
	private void setItemsEntryInputModel(Map<String, String> returnData, int row) {
		// A null or empty map leaves the row unchanged.
		if (Objects.isNull(returnData) || returnData.isEmpty()) {
			return;
		}
		String expressionDesc = returnData.get("expressiondesc");
		String expression = returnData.get("expression");
		// 录入方案的显示值
		this.getModel().setValue("items_inputmodel", expressionDesc, row);
		// 录入方案的取值
		this.getModel().setValue("items_inputmodel_real_tag", InputModelSubjectFormulaDTO.getFormulaSaveJson(expressionDesc, expression), row);
	}
	
	/**
	 * 录入方式选择后，进行相应字段赋值
	 * 
	 * @param propertyChangedArgs 属性改变事件
	 */
	private void itemsEntryInputTypeChanged(PropertyChangedArgs propertyChangedArgs) {
		// Only the first entry of the change set is read, and the row is the entry's current row.
		ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
		ChangeData changeData = changeSet[0];
		String newValue = (String) changeData.getNewValue();
		int row = this.getModel().getEntryCurrentRowIndex("items_treeentry");
		PredictionInputTypeEnum newValueEnum = ITypeEnum.getByNumber(newValue, PredictionInputTypeEnum.class);
		// needcoverdata is editable only under STOCK_IN_OUT. It is reset to false without firing
		// another change event.
		this.getView().setEnable(Boolean.valueOf(newValueEnum == PredictionInputTypeEnum.STOCK_IN_OUT), row, new String[] { "items_needcoverdata"});
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_needcoverdata", false, row);
		// 设置清理录入方案
		this.getModel().setValue("items_inputmodel", null, row);
		this.getModel().setValue("items_inputmodel_real_tag", null, row);
		// 设置清理数据源
		this.getModel().setValue("items_sourcebill", null, row);
		// 清理适用条件
		this.getModel().setValue("items_inputscheme", null, row);
		this.getModel().setValue("items_applycondition", null, row);
		this.getModel().setValue("items_applycondition_real_tag", null, row);
		// An empty new value stops after the clearing.
		if (EmptyUtil.isEmpty(newValue)) {
			return;
		}
		PredictionInputTypeEnum inputTypeEnum = ITypeEnum.getByNumber(newValue, PredictionInputTypeEnum.class);
		if (inputTypeEnum == PredictionInputTypeEnum.FORMULA_TERM) {
			// 启用录入方案下拉选择
			this.enableInputModel(row);
			// 默认设置当前科目的公式项
			Object subjectId = ((DynamicObject) this.getModel().getValue("items_subject", row)).getPkValue();
			// FORMULA_TERM is prefilled with the subject's own formula, using the same map keys
			// the formula editor returns.
			DynamicObject subjectDy = TmcDataServiceHelper.loadSingleFromCache(subjectId, "cff_member",
					String.join(",", "id", "formula", "formulavalue_tag"));
			Map<String, String> formulaMap = new HashMap<>(2, 1f);
			formulaMap.put("expressiondesc", subjectDy.getString("formula"));
			formulaMap.put("expression", subjectDy.getString("formulavalue_tag"));
			this.setItemsEntryInputModel(formulaMap, row);
		} else if (inputTypeEnum == PredictionInputTypeEnum.STOCK_IN_OUT) {
			// 启用适用条件下拉选择
			this.enableInputScheme(row);
			// STOCK_IN_OUT takes the first enabled forecast match rule of the system. With no such
			// rule, the condition stays empty.
			Optional<DynamicObject> schemeOpt = this.getAvailableMatchRule();
			if (!schemeOpt.isPresent()) {
				return;
			}
			DynamicObject schemeDy = schemeOpt.get();
			this.setItemsEntryInputSchemeVal(schemeDy, row);
		} else if (inputTypeEnum == PredictionInputTypeEnum.PERIOD_BEGIN_POSITION) {
			// 启用录入方案下拉选择
			this.enableInputModel(row);
		} else {
			// Summary items and other types get no model, scheme, condition or cover flag.
			this.disableInputModelAndInputScheme(row);
		}
	}
	
	/**
	 * 设置备选方案的字段值
	 * 
	 * @param schemeDy 备选方案实体
	 * @param row 项目集录入的行号
	 */
	private void setItemsEntryInputSchemeVal(DynamicObject schemeDy, int row) {
		// Needs businessbill and applycondition_real_TAG loaded on the rule.
		Long schemeId = (Long) schemeDy.getPkValue();
		String sourceBill = schemeDy.getDynamicObject("businessbill").getString("number");
		String applyConditionJson = schemeDy.getString("applycondition_real_TAG");
		String description = "";
		// The condition JSON is parsed as a CRCondition. Its translated expression becomes the
		// display text when it is not blank; otherwise the text stays empty.
		if (EmptyUtil.isNoEmpty(applyConditionJson)) {
			CRCondition filterObj = SerializationUtils.fromJsonString(applyConditionJson, CRCondition.class);
			if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
				description = filterObj.getExprTran();
			}
		}
		this.setItemsEntryInputSchemeVal(schemeId, sourceBill, description, applyConditionJson, row);
	}
	
	/**
	 * 设置备选方案的字段值
	 * 
	 * @param schemeId      备选方案Id
	 * @param sourceBill    数据源
	 * @param expressDesc   应用条件显示值
	 * @param express       应用条件真实值
	 * @param row           项目集录入的行号
	 */
	private void setItemsEntryInputSchemeVal(Long schemeId, String sourceBill, String expressDesc, String express, int row) {
		// The scheme is written without a change event and the source bill as given. A rule
		// without a readable condition clears the condition text.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputscheme", schemeId, row);
		this.getModel().setValue("items_sourcebill", sourceBill, row);
		this.getModel().setValue("items_applycondition", StringUtils.isNotEmpty(expressDesc) ? expressDesc : null, row);
		this.getModel().setValue("items_applycondition_real_tag", express, row);
	}
	
	/**
	 * 获取可用的数据规则（取数规则）
	 * 
	 * @return 可用的数据规则（取数规则）
	 */
	private Optional<DynamicObject> getAvailableMatchRule() {
		Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
		// The loader is ordered by id and cast to LinkedHashMap, so the first entry is the first
		// rule in that order.
		LinkedHashMap<Object, DynamicObject> schemeDyMap = (LinkedHashMap<Object, DynamicObject>) TmcDataServiceHelper.loadFromCache("cff_matchrule",
				String.join(",", "id", "businessbill", "applycondition_real_TAG"),
				new QFilter[] { new QFilter("bodysys", "=", systemId),
						// 取数用途为预测
						new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.FORECAST.getCode()),
						new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()) },
				"id");
		// An empty result gives Optional.empty, so the caller can skip assigning a condition.
		if (schemeDyMap.isEmpty()) {
			return Optional.empty();
		}
		Map.Entry<Object, DynamicObject> firstEntry = schemeDyMap.entrySet().iterator().next();
		return Optional.of(firstEntry.getValue());
	}
	
	/**
	 * The input model and the scheme are exclusive. The model field serves formula and
	 * period-begin rows; scheme and condition serve stock in/out rows.
	 */
	private void enableInputModel(int row) {
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputscheme" });
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_applycondition" });
		this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_inputmodel" });
	}
	
	private void enableInputScheme(int row) {
		// The stock in/out layout also enables needcoverdata.
		this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_inputscheme" });
		this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_applycondition" });
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputmodel" });
		this.getView().setEnable(Boolean.TRUE, row, new String[] { "items_needcoverdata"});
	}
	
	private void disableInputModelAndInputScheme(int row) {
		// Used for summary items and rows with no recognised type. It only disables fields and
		// leaves their values alone.
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputscheme" });
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_applycondition" });
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputmodel" });
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_needcoverdata"});
	}
	
	/**
	 * 在新建状态下进行关联维度初始化
	 */
	private void initialRelatedDimEntryIfNeed() {
		// 仅在新建时初始化，编辑状态可以在页面进行改变重置
		if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
			return;
		}
		// 如果本身已存在关联维度实体，则不进行初始化
		DynamicObjectCollection relatedDimEntry = this.getModel().getEntryEntity("relateddim_entry");
		// An entry that already has rows, e.g. one copied with the record, is kept as it is.
		if (!relatedDimEntry.isEmpty()) {
			return;
		}
		DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysys");
		// 当主体业务体系为空时，不进行初始化
		if (EmptyUtil.isEmpty(systemDy)) {
			return;
		}
		// 希望过滤掉的维度类型：科目、指标
		List<String> filterDimType = Arrays.asList(DimsionEnums.SUBJECT.getNumber(), DimsionEnums.METRIC.getNumber());
		// Every dimension of the system except subject and metric becomes a row, in the order the
		// loader returns them.
		Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
				String.join(",", "id", "number", "cffname", "basedata"),
				new QFilter[] { new QFilter("bodysystem", "=", systemDy.getPkValue()),
						new QFilter("basedata", "not in", filterDimType) });
		if (!dimDyMap.isEmpty()) {
			dimDyMap.values().forEach(dy -> {
				int newEntryRow = this.getModel().createNewEntryRow("relateddim_entry");
				this.insertRelatedDimEntryRow(dy, newEntryRow);
			});
		}
	}
	
	/**
	 * 为关联维度行赋值
	 * 
	 * @param dimDy 维度或明细计划字段数据
	 * @param newEntryRow 新增的行号
	 */
	private void insertRelatedDimEntryRow(DynamicObject dimDy, int newEntryRow) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// The entity type name of the passed object tells a dimension from a detail plan field. It
		// is stored in relateddim_dimbdtype, which loadNewRelatedDimEntryRowIfNeed and
		// initPageByView group and branch on.
		String dimBdType = dimDy.getDataEntityType().getName();
		TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "relateddim_dimbdtype", dimBdType, newEntryRow);
		TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "relateddim_dim", dimDy.getPkValue(), newEntryRow);
		// Dimension rows are always multi-valued, with that flag locked. Period and organisation
		// dimensions cannot pick members.
		if (Objects.equals(dimBdType, "cff_dimension")) {
			TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "relateddim_dimnumber", dimDy.getString("number"), newEntryRow);
			TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "relateddim_checkmultiobj", Boolean.TRUE, newEntryRow);
			// 是否多值默认选中，且不可改变
			view.setEnable(Boolean.FALSE, newEntryRow, new String[] { "relateddim_checkmultiobj" });
			// 期间、组织维度不可选择维度成员
			String dimType = dimDy.getString("basedata");
			if (Objects.equals(dimType, CffDimensionEnum.PERIOD.getNumber())
					|| Objects.equals(dimType, CffDimensionEnum.ORG.getNumber())) {
				view.setEnable(Boolean.FALSE, newEntryRow, new String[] { "relateddim_member" });
			}
		}
		// Detail plan field rows take their number from detaildimtype and never pick members.
		if (Objects.equals(dimBdType, "cff_detailplanfields")) {
			// 维度编码取明细维度类型
			TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "relateddim_dimnumber", dimDy.getString("detaildimtype"), newEntryRow);
			// 明细计划字段不可选择维度成员
			view.setEnable(Boolean.FALSE, newEntryRow, new String[] { "relateddim_member" });
		}
	}
	
	/**
	 * 选择关联维度后，展开关联维度选择的F7
	 * 
	 * @param row 关联维度的当前行
	 */
	private void showSelectRelatedDimMemberF7(int row) {
		IDataModel model = this.getModel();
		// The dimension's basedata type chooses the dimension enum for the tree and filters the
		// members below.
		Object dimId = ((DynamicObject) model.getValue("relateddim_dim", row)).getPkValue();
		DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "cff_dimension", "basedata");
		String dimType = dimDy.getString("basedata");
		// 已选择的维度成员id
		DynamicObjectCollection relatedDimMemberDyColl = (DynamicObjectCollection) model.getValue("relateddim_member_real", row);
		// Members already in the row's multi-value field are preselected in the tree.
		List<Object> relatedDimMemberIds = relatedDimMemberDyColl.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
		// 所有维度成员
		DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysys");
		// Only enabled members of this dimension in this system are selectable.
		Map<Object, DynamicObject> allDimMemberMap = BusinessDataServiceHelper.loadFromCache("cff_member", "id",
				new QFilter[] { new QFilter("bodysysmanage", "=", systemDy.getPkValue()),
						new QFilter("dimension", "=", dimId),
						new QFilter("dimtype", "=", dimType),
						new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()) }, "sortcode");
		DimMemberTreeUtils.buildMemberTreeCustomF7(DimMemberTreeUtils.memberTreeCustomParamBuilder()
				.filterDisable(true)
				.modelId((Long) systemDy.getPkValue())
				.plugin(this)
				.dimensionId((Long) dimId)
				.dimensionEnum(CffDimensionEnum.getDimsionByNumber(dimType))
				.key("callback_select_related_dim_member")
				.treeDataSelectedCascadeType(TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT)
				.treeDataSelectedType(TreeDataSelectedType.SETPARENT)
				.selectedIds(relatedDimMemberIds)
				.enableSelectedIds(new ArrayList<>(allDimMemberMap.keySet()))
				.build());
	}
	
	/**
	 * 选择维度成员后，进行相应字段赋值（多值）
	 * 
	 * @param returnData 选择的维度成员
	 * @param row 关联维度的当前行
	 */
	private void setRelatedDimMember(TreeDataSelectedReturnData returnData, int row) {
		if (Objects.isNull(returnData)) {
			return;
		}
		Set<String> rightTreeIdSet = returnData.getRightTreeIdSet();
		// An empty selection clears both the display text and the multi-value field.
		if (CollectionUtils.isEmpty(rightTreeIdSet)) {
			this.getModel().setValue("relateddim_member", null, row);
			this.getModel().setValue("relateddim_member_real", null, row);
			return;
		}
		Set<Long> memberIdSet = rightTreeIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
		// The ids are stored in the multi-value field as an array.
		this.getModel().setValue("relateddim_member_real", memberIdSet.toArray(new Object[0]), row);
		// 文本显示维度成员名称
		Map<Object, DynamicObject> memberDyMap = BusinessDataServiceHelper.loadFromCache("cff_member",
				"name",
				new QFilter[] { new QFilter("id", "in", memberIdSet) });
		// Names are joined by ";" for display, e.g. members A and B give "A;B". Name order follows
		// the loader, not the selection.
		String memberName = memberDyMap.values().stream().map(dy -> dy.getString("name")).collect(Collectors.joining(";"));
		this.getModel().setValue("relateddim_member", memberName, row);
	}
	
	/**
	 * 按照维度进行重载新的关联维度行（点击重置维度后生效）
	 */
	private void loadNewRelatedDimEntryRowIfNeed() {
		// Only adds what is missing and never removes rows. It adds dimensions, except subject and
		// metric, and detail plan fields, except plan amount, whose ids are not already in the
		// entry.
		Object systemId = ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
		DynamicObjectCollection relatedDimEntry = this.getModel().getEntryEntity("relateddim_entry");
		// 已存在的维度
		Map<String, List<DynamicObject>> dimTypeGroupMap = relatedDimEntry.stream().collect(Collectors.groupingBy(entryRow -> entryRow.getString("relateddim_dimbdtype")));
		Set<Long> existDimIdSet = dimTypeGroupMap.getOrDefault("cff_dimension", new ArrayList<>(0)).stream()
				.map(dy -> dy.getDynamicObject("relateddim_dim"))
				.map(DataEntityBase::getPkValue).map(o -> (Long) o).collect(Collectors.toSet());
		List<String> filterDimType = Arrays.asList(DimsionEnums.SUBJECT.getNumber(), DimsionEnums.METRIC.getNumber());
		QFilter dimFilter = new QFilter("bodysystem", "=", systemId)
				.and("basedata", "not in", filterDimType);
		// The id exclusion is added only when there is something to exclude.
		if (!existDimIdSet.isEmpty()) {
			dimFilter.and("id", "not in", existDimIdSet);
		}
		Map<Object, DynamicObject> dimDyMap = BusinessDataServiceHelper.loadFromCache("cff_dimension",
				String.join(",", "id", "number", "cffname", "basedata"), dimFilter.toArray());
		if (!dimDyMap.isEmpty()) {
			// 找出是在哪行后进行插入
			OptionalInt firstNoneMainDimRowOpt = IntStream.range(0, relatedDimEntry.size())
					.filter(i -> {
						String dimBdType = relatedDimEntry.get(i).getString("relateddim_dimbdtype");
						return !Objects.equals("cff_dimension", dimBdType);
					}).findFirst();
			// preRow is the row before the first detail-plan-field row and is passed as the
			// position to appendEntryRow. Example: rows dimension, dimension, field give a first
			// non-dimension index of 2 and preRow 1. With only dimension rows, preRow is the row
			// count.
			int preRow = firstNoneMainDimRowOpt.isPresent() ? firstNoneMainDimRowOpt.getAsInt() - 1 : this.getModel().getEntryRowCount("relateddim_entry");
			// 需要新加的维度
			List<DynamicObject> dimDyList = new ArrayList<>(dimDyMap.values());
			int[] appendRowArray = this.getModel().appendEntryRow("relateddim_entry", preRow, dimDyList.size());
			// Each returned row index is filled with the dimension at the same position in
			// dimDyList.
			IntStream.range(0, appendRowArray.length).forEach(i -> this.insertRelatedDimEntryRow(dimDyList.get(i), appendRowArray[i]));
		}
		// 明细计划字段，不包含计划金额
		QFilter detailFieldsFilter = new QFilter("bodysys", "in", systemId)
				.and("detaildimtype", "<>", DetailDimTypeEnum.PLAN_AMOUNT.getValue());
		Set<Long> existDetailFieldsIdSet = dimTypeGroupMap.getOrDefault("cff_detailplanfields", new ArrayList<>(0)).stream()
				.map(dy -> dy.getDynamicObject("relateddim_dim"))
				.map(DataEntityBase::getPkValue).map(o -> (Long) o).collect(Collectors.toSet());
		if (!existDetailFieldsIdSet.isEmpty()) {
			detailFieldsFilter.and("id", "not in", existDetailFieldsIdSet);
		}
		Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache("cff_detailplanfields",
				DetailPlanFieldsProp.CONVERT_FIELDS, detailFieldsFilter.toArray());
		// Detail plan fields without a name are skipped. The rest are added at the end of the
		// entry.
		if (!detailDimMap.isEmpty()) {
			detailDimMap.values().stream()
			.filter(dy -> EmptyUtil.isNoEmpty(dy.getString("name")))
			.forEach(dy -> {
				int newEntryRow = this.getModel().createNewEntryRow("relateddim_entry");
				this.insertRelatedDimEntryRow(dy, newEntryRow);
			});
		}
	}
	
	/**
	 * 根据分录数据设置录入方式的可编辑性及显示值
	 */
	private void initPageByView() {
		// Rebuilds state that is not stored on the record: per-row enable flags and display texts
		// derived from the real tag fields. Texts are written through setValWithoutDataChanged.
		// Called after binding and after every expand or collapse.
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection itemsEntry = dataModel.getEntryEntity("items_treeentry");
		// 根据科目计算方式设置录入方式下拉是否可选
		for (int row = 0; row < itemsEntry.size(); row++) {
			DynamicObject entryRow = itemsEntry.get(row);
			DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
			String way = subjectDy.getString("ways");
			// Formula and summary subjects cannot change their input type.
			if (Objects.equals(WaysEnum.FORMULA_TERM.getValue(), way) || Objects.equals(WaysEnum.SUMMARY_ITEM.getValue(), way)) {
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputtype" });
			}
			// 判断启用哪个录入方式
			String inputType = entryRow.getString("items_inputtype");
			PredictionInputTypeEnum inputTypeEnum = ITypeEnum.getByNumber(inputType, PredictionInputTypeEnum.class);
			if (inputTypeEnum == PredictionInputTypeEnum.FORMULA_TERM) {
				this.enableInputModel(row);
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_needcoverdata"});
				// Formula rows show the description held in the saved formula JSON.
				String formula = entryRow.getString("items_inputmodel_real_tag");
				if (!EmptyUtil.isEmpty(formula)) {
					InputModelSubjectFormulaDTO formulaDTO = InputModelSubjectFormulaDTO.getInstance(formula);
					TmcViewInputHelper.setValWithoutDataChanged(dataModel, "items_inputmodel", formulaDTO.getExpressionDesc(), row);
				}
			} else if (inputTypeEnum == PredictionInputTypeEnum.PERIOD_BEGIN_POSITION) {
				this.enableInputModel(row);
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_needcoverdata"});
				// Period-begin rows store rule ids such as "5,7". Their names are loaded and
				// joined by ";" for display.
				String ruleIdStr = entryRow.getString("items_inputmodel_real_tag");
				if (!EmptyUtil.isEmpty(ruleIdStr)) {
					List<Long> ruleIds = Arrays.stream(ruleIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
					Map<Object, DynamicObject> ruleDyMap = BusinessDataServiceHelper.loadFromCache("cff_openingvaluerule",
							"name",
							new QFilter[] { new QFilter("id", "in", ruleIds) });
					String desc = ruleDyMap.values().stream().map(dy -> dy.getString("name")).collect(Collectors.joining(";"));
					TmcViewInputHelper.setValWithoutDataChanged(dataModel, "items_inputmodel", desc, row);
				}
			} else if (inputTypeEnum == PredictionInputTypeEnum.STOCK_IN_OUT) {
				this.enableInputScheme(row);
				// Stock in/out rows show the translated expression of the stored CRCondition, or
				// an empty text when it is blank.
				String applyConditionJson = entryRow.getString("items_applycondition_real_tag");
				if (!EmptyUtil.isEmpty(applyConditionJson)) {
					CRCondition filterObj = SerializationUtils.fromJsonString(applyConditionJson, CRCondition.class);
					String desc = "";
					if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
						desc = filterObj.getExprTran();
					}
					TmcViewInputHelper.setValWithoutDataChanged(dataModel, "items_applycondition", desc, row);
				}
			} else {
				this.disableInputModelAndInputScheme(row);
			}
		}
		// 设置关联维度数据
		DynamicObjectCollection relatedDimEntry = dataModel.getEntryEntity("relateddim_entry");
		// Related-dimension rows get their number refreshed from the current dimension or detail
		// plan field, their member names formatted from the multi-value field, and the same locks
		// that insertRelatedDimEntryRow applies.
		for (int row = 0; row < relatedDimEntry.size(); row++) {
			DynamicObject entryRow = relatedDimEntry.get(row);
			String dimBdType = entryRow.getString("relateddim_dimbdtype");
			if (Objects.equals(dimBdType, "cff_dimension")) {
				// 为维度编码赋值
				Long dimId = entryRow.getLong("relateddim_dim.id");
				DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "cff_dimension", String.join(",", "number", "basedata"));
				TmcViewInputHelper.setValWithoutDataChanged(dataModel, "relateddim_dimnumber", dimDy.getString("number"), row);
				// 如果不为空，则格式化维度成员名称
				DynamicObjectCollection dimMemberList = entryRow.getDynamicObjectCollection("relateddim_member_real");
				if (EmptyUtil.isNoEmpty(dimMemberList)) {
					String dimMemberNameStr = dimMemberList.stream().map(dy -> dy.getString("fbasedataid.name")).collect(Collectors.joining(";"));
					TmcViewInputHelper.setValWithoutDataChanged(dataModel, "relateddim_member", dimMemberNameStr, row);
				}
				// 不允许进行组织、期间维度成员的切换
				String dimType = dimDy.getString("basedata");
				if (Objects.equals(dimType, CffDimensionEnum.PERIOD.getNumber())
						|| Objects.equals(dimType, CffDimensionEnum.ORG.getNumber())) {
					this.getView().setEnable(Boolean.FALSE, row, new String[] { "relateddim_member" });
				}
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "relateddim_checkmultiobj" });
			}
			if (Objects.equals(dimBdType, "cff_detailplanfields")) {
				Long dimId = entryRow.getLong("relateddim_dim.id");
				DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "cff_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS);
				// 为维度编码赋值
				TmcViewInputHelper.setValWithoutDataChanged(dataModel, "relateddim_dimnumber", dimDy.getString("detaildimtype"), row);
				this.getView().setEnable(Boolean.FALSE, row, new String[] { "relateddim_member" });
			}
		}
	}
	
	/**
	 * 加载可用的期初取值规则
	 * 
	 * @param sysId 预测模型用到的体系
	 * @param subjectId 科目id
	 * @return 可用的期初取值规则id集合
	 */
	private List<Long> loadAvailableOpeningValueRuleIds(Long sysId, Long subjectId) {
		// Candidate rules are the enabled opening value rules of the system.
		Map<Object, DynamicObject> ruleMap = BusinessDataServiceHelper.loadFromCache("cff_openingvaluerule",
				String.join(",", "id", "dimcombina"),
				new QFilter[] { new QFilter("bodysys", "=", sysId),
						new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()) });
		// With no rules the result is an empty list.
		if (ruleMap.isEmpty()) {
			return new ArrayList<>(0);
		}
		return ruleMap.values().stream()
				.filter(dy -> {
					// A rule qualifies when its dimcombina JSON has an entry whose member id
					// equals the subject. Rules without JSON are excluded.
					String dimCombinationJson = dy.getString("dimcombina");
					if (StringUtils.isEmpty(dimCombinationJson)) {
						return false;
					}
					List<OpenValueRuleDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(dimCombinationJson, OpenValueRuleDimCombinaDTO.class);
					return paramList.stream()
							.anyMatch(dto -> Objects.equals(dto.getDimensionMemberId(), subjectId));
				}).map(dy -> dy.getLong("id"))
				.collect(Collectors.toList());
	}
	
	/**
	 * 选择期初取值规则后进行赋值
	 * 
	 * @param listSelectedRows 选择的期初取值规则
	 * @param row 当前选择的录入方式的行
	 */
	private void setOpeningValueRuleInputModel(ListSelectedRowCollection listSelectedRows, int row) {
		// An empty selection keeps the rules the row had before.
		if (CollectionUtils.isEmpty(listSelectedRows)) {
			return;
		}
		List<Long> ruleIds = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(o -> (Long) o).collect(Collectors.toList());
		// The rules are loaded whole because the repeat check reads name, orgentry and dimcombina.
		Map<Object, DynamicObject> ruleDyMap = BusinessDataServiceHelper.loadFromCache("cff_openingvaluerule",
				new QFilter[] { new QFilter("id", "in", ruleIds) });
		String desc = ruleDyMap.values().stream().map(dy -> dy.getString("name")).collect(Collectors.joining(";"));
		this.getModel().setValue("items_inputmodel", desc, row);
		// Ids are joined by ",", the format that showItemsEntryInputModelF7 and initPageByView
		// split again.
		String ruleIdStr = ruleIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		this.getModel().setValue("items_inputmodel_real_tag", ruleIdStr, row);
		
		// 检测维度组合相同，组织范围相同的情况，给出提示
		this.showTipForRepeatDimCombination(new ArrayList<>(ruleDyMap.values()), row);
	}
	
	/**
	 * 验证录入方式的合法性
	 * 
	 * @param args 改变事件
	 * @return 属性改变是否合法：true 合法，false 非法
	 */
	private boolean validateLegalInputValue(PropertyChangedArgs args) {
		// Rejects a new type that lies outside the allowed list for the subject's category. The
		// field is reverted to the old value without firing another change event, and false is
		// returned so propertyChanged skips the follow-up. The tip names entries 0 and 1 of the
		// allowed list. Example: a stock in/out subject switched to PERIOD_BEGIN_POSITION shows a
		// tip and keeps its old type.
		ChangeData[] changeSet = args.getChangeSet();
		ChangeData changeData = changeSet[0];
		String oldValue = (String) changeData.getOldValue();
		String newValue = (String) changeData.getNewValue();
		PredictionInputTypeEnum newValueEnum = ITypeEnum.getByNumber(newValue, PredictionInputTypeEnum.class);
		int row = this.getModel().getEntryCurrentRowIndex("items_treeentry");
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection itemsEntry = dataEntity.getDynamicObjectCollection("items_treeentry");
		DynamicObject entryRow = itemsEntry.get(row);
		DynamicObject subjectDy = entryRow.getDynamicObject("items_subject");
		String way = subjectDy.getString("ways");
		String beginOrEndMark = subjectDy.getString("beginorendmark");
		boolean isLeaf = subjectDy.getBoolean("isleaf");
		List<PredictionInputTypeEnum> stockInOutAvailableItems = this.listStockInOutAvailableItems();
		List<PredictionInputTypeEnum> periodBeginPositionAvailableItems = this.listPeriodBeginPositionAvailableItems();
		boolean defaultStockInOutInputType = this.defaultStockInOutInputType(way, beginOrEndMark, isLeaf, row);
		if (defaultStockInOutInputType && !stockInOutAvailableItems.contains(newValueEnum)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("只能选择“%1$s、%2$s”，请重新选择。", "PredictionModelPlugin_4", "tmc-cff-formplugin", new Object[0]),
					stockInOutAvailableItems.get(0).getName(), stockInOutAvailableItems.get(1).getName()));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputtype", oldValue, row);
			return false;
		} else if (this.defaultPeriodBeginPositionInputType(way, beginOrEndMark, isLeaf, row)
				&& !periodBeginPositionAvailableItems.contains(newValueEnum)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("只能选择“%1$s、%2$s”，请重新选择。", "PredictionModelPlugin_4", "tmc-cff-formplugin", new Object[0]),
					periodBeginPositionAvailableItems.get(0).getName(), periodBeginPositionAvailableItems.get(1).getName()));
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputtype", oldValue, row);
			return false;
		} else if (WaysEnum.isFormulaTerm(way) && newValueEnum != PredictionInputTypeEnum.FORMULA_TERM) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputtype", oldValue, row);
			return false;
		}
		return true;
	}
	
	/**
	 * 检查期初取值规则中维度组合重复的情况，给出提示
	 * 
	 * @param ruleDyList 已选择的期初取值规则
	 * @param row 当前行
	 */
	private void showTipForRepeatDimCombination(List<DynamicObject> ruleDyList, int row) {
		// Compares every pair of selected rules once, with j starting after i, so n rules take
		// n(n-1)/2 comparisons. A pair repeats when their organisation sets overlap and their
		// dimension combinations match. Both names go into a set, so each rule appears once in a
		// single tip that also names the subject.
		DynamicObject subjectDy = (DynamicObject) this.getModel().getValue("items_subject", row);
		Set<String> repeatRuleNameSet = new HashSet<>();
		for (int i = 0; i < ruleDyList.size(); i++) {
			DynamicObject rule1Dy = ruleDyList.get(i);
			Set<Long> rule1OrgIdSet = rule1Dy.getDynamicObjectCollection("orgentry").stream().map(dy -> dy.getLong("org.id")).collect(Collectors.toSet());
			String rule1DimCombinationJson = rule1Dy.getString("dimcombina");
			List<OpenValueRuleDimCombinaDTO> rule1DimList = SerializationUtils.fromJsonStringToList(rule1DimCombinationJson, OpenValueRuleDimCombinaDTO.class);
			for (int j = i + 1; j < ruleDyList.size(); j++) {
				DynamicObject rule2Dy = ruleDyList.get(j);
				Set<Long> rule2OrgIdSet = rule2Dy.getDynamicObjectCollection("orgentry").stream().map(dy -> dy.getLong("org.id")).collect(Collectors.toSet());
				boolean isOrgRepeat = this.isOrgRepeat(rule1OrgIdSet, rule2OrgIdSet);
				String rule2DimCombinationJson = rule2Dy.getString("dimcombina");
				List<OpenValueRuleDimCombinaDTO> rule2DimList = SerializationUtils.fromJsonStringToList(rule2DimCombinationJson, OpenValueRuleDimCombinaDTO.class);
				boolean isDimCombinationRepeat = this.isDimCombinationRepeat(rule1DimList, rule2DimList);
				if (isOrgRepeat && isDimCombinationRepeat) {
					repeatRuleNameSet.add(rule1Dy.getString("name"));
					repeatRuleNameSet.add(rule2Dy.getString("name"));
				}
			}
		}
		if (CollectionUtils.isNotEmpty(repeatRuleNameSet)) {
			String msg = String.format(ResManager.loadKDString("“%1$s”已选择的“%2$s”规则，其适用组织范围及适用固定维度组合出现重复，将会导致预测时重复取数。请检查。", "PredictionModelPlugin_7", "tmc-cff-formplugin", new Object[0]), subjectDy.getString("name"), String.join("、", repeatRuleNameSet));
			this.getView().showTipNotification(msg);
		}
	}
	
	/**
	 * 判断两个组织集是否重叠，空集就默认为重叠
	 * 
	 * @param org1Set 组织集1
	 * @param org2Set 组织集2
	 * @return 两个组织集是否重叠
	 */
	private boolean isOrgRepeat(Set<Long> org1Set, Set<Long> org2Set) {
		// An empty set on either side counts as overlapping.
		if (CollectionUtils.isEmpty(org1Set) || CollectionUtils.isEmpty(org2Set)) {
			return true;
		}
		// Each element of the smaller set is looked up in the larger one, e.g. {1,2} and {2,5,9}
		// overlap through 2.
		Set<Long> largerSet = org1Set.size() >= org2Set.size() ? org1Set : org2Set;
		Set<Long> smallerSet = org1Set.size() < org2Set.size() ? org1Set : org2Set;
		return smallerSet.stream()
				.anyMatch(largerSet::contains);
	}
	
	/**
	 * 判断两个维度及维度成员集合是否相同
	 * 
	 * @param dim1DtoList 维度集合1
	 * @param dim2DtoList 维度集合2
	 * @return 两个维度及维度成员集合是否相同
	 */
	private boolean isDimCombinationRepeat(List<OpenValueRuleDimCombinaDTO> dim1DtoList, List<OpenValueRuleDimCombinaDTO> dim2DtoList) {
		// Null and empty lists both count as size 0, and two empty combinations are equal.
		int dim1DtoSize = CollectionUtils.isEmpty(dim1DtoList) ? 0 : dim1DtoList.size();
		int dim2DtoSize = CollectionUtils.isEmpty(dim2DtoList) ? 0 : dim2DtoList.size();
		if (dim1DtoSize != dim2DtoSize) {
			return false;
		}
		if (dim1DtoSize == 0) {
			return true;
		}
		// The first list becomes a dimension-to-member map, and a repeated dimension keeps its
		// first member. Every entry of the second list must find the same member. Example:
		// [(A,1),(B,2)] equals [(B,2),(A,1)], but [(A,1)] differs from [(A,3)].
		Map<Long, Long> aDimMemberMap = dim1DtoList.stream().collect(Collectors.toMap(OpenValueRuleDimCombinaDTO::getDimensionId, OpenValueRuleDimCombinaDTO::getDimensionMemberId, (key1, key2) -> key1));
		return dim2DtoList.stream().allMatch(dto -> aDimMemberMap.containsKey(dto.getDimensionId()) && Objects.equals(dto.getDimensionMemberId(), aDimMemberMap.get(dto.getDimensionId())));
	}
	
	/**
	 * 是否是默认的录入方式-库存出入库
	 * 
	 * @param way           计算方式
	 * @param beginOrEndMark 期初期末标识
	 * @param isLeaf        是否是叶子节点
	 * @param row           科目所在的行
	 * @return 是否是默认的录入方式
	 */
	private boolean defaultStockInOutInputType(String way, String beginOrEndMark, boolean isLeaf, int row) {
		// True for manual-input or detailed-report subjects not marked as beginning.
		boolean stockInOutType = !Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber())
				&& (Objects.equals(way, WaysEnum.MANUAL_INPUT.getValue()) || Objects.equals(way, WaysEnum.DETAILED_REPORT.getValue()));
		DynamicObjectCollection itemsEntry = this.getModel().getEntryEntity("items_treeentry");
		// It is also true for summary subjects that are not leaves, whose row passes
		// TreeEntryProp.canDeleteTreeEntryRows, and that are not marked as beginning.
		stockInOutType = stockInOutType || WaysEnum.isSummaryItem(way) && !isLeaf
				&& TreeEntryProp.canDeleteTreeEntryRows(itemsEntry, new int[] { row })
				&& !Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber());
		return stockInOutType;
	}
	
	/**
	 * 库存出入库预测方法可选的录入方式
	 * 
	 * @return 可选的录入方式
	 */
	private List<PredictionInputTypeEnum> listStockInOutAvailableItems() {
		// validateLegalInputValue reads positions 0 and 1 of this list for its tip.
		return Arrays.asList(
				PredictionInputTypeEnum.STOCK_IN_OUT,
				PredictionInputTypeEnum.FORMULA_TERM
				);
	}
	
	/**
	 * 是否是期初余额录入方式
	 * 
	 * @param way 计算方式
	 * @param beginOrEndMark 期初期末标识
	 * @param isLeaf 是否是叶子节点
	 * @param row 科目所在的行
	 * @return 是否是期初余额录入方式
	 */
	private boolean defaultPeriodBeginPositionInputType(String way, String beginOrEndMark, boolean isLeaf, int row) {
		// Mirrors defaultStockInOutInputType with the beginning test inverted, so for one row at
		// most one of the two is true.
		boolean defaultPeriodBeginPositionType = Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber())
				&& (Objects.equals(way, WaysEnum.MANUAL_INPUT.getValue()) || Objects.equals(way, WaysEnum.DETAILED_REPORT.getValue()));
		DynamicObjectCollection itemsEntry = this.getModel().getEntryEntity("items_treeentry");
		defaultPeriodBeginPositionType = defaultPeriodBeginPositionType || WaysEnum.isSummaryItem(way) && !isLeaf
				&& TreeEntryProp.canDeleteTreeEntryRows(itemsEntry, new int[] { row })
				&& Objects.equals(beginOrEndMark, PeriodDirectionEnum.BEGINNING.getNumber());
		return defaultPeriodBeginPositionType;
	}
	
	/**
	 * 期初余额预测方法可选的录入方式
	 * 
	 * @return 可选的录入方式
	 */
	private List<PredictionInputTypeEnum> listPeriodBeginPositionAvailableItems() {
		// validateLegalInputValue reads positions 0 and 1 of this list for its tip.
		return Arrays.asList(
				PredictionInputTypeEnum.PERIOD_BEGIN_POSITION,
				PredictionInputTypeEnum.FORMULA_TERM
				);
	}
	
	private void resetInputModel(int row) {
		// Clears the display value, the real field and the real tag of the input model without
		// property change events.
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputmodel", null, row);
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputmodel_real", null, row);
		TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "items_inputmodel_real_tag", null, row);
	}
	
	private void disableInputModel(int row) {
		// Used for rows whose type allows no input model.
		this.getView().setEnable(Boolean.FALSE, row, new String[] { "items_inputmodel" });
		this.resetInputModel(row);
	}
	
	/**
	 * 校验同一体系下是否已存在预测模型，同一体系最多只能有一条记录
	 */
	private boolean validatePredictionModelMaxSize(Long systemId) {
		// A missing system id passes.
		if (EmptyUtil.isEmpty(systemId)) {
			return true;
		}
		// 检查当前选择的体系是否已有预测模型记录，true 代表通过，false 代表不通过
		List<Object> existPredictionModelIds = QueryServiceHelper.queryPrimaryKeys("cff_predictionmodel", 
				new QFilter("bodysys", "=", systemId).toArray(),
				null,
				-1);
		// Any existing prediction model on this system fails the check. A tip asks the user to
		// edit that record instead.
		if (EmptyUtil.isNoEmpty(existPredictionModelIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前体系已存在“预测模型”记录，请选择对应记录进行修改。",
							"PredictionModelPlugin_8", "tmc-cff-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * 设置界面仅可被查看
	 */
	private void setNoneEditablePage() {
		// Locks the header fields, both tabs and the subject and dimension operations, and hides
		// save, so the form can only be viewed.
		this.getView().setEnable(Boolean.FALSE, new String[] { "name", "comment", "items_tab", "relateddim_tab", "selectsubject", "syncallsubject", "resetdim" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_save" });
	}
	
}

/*
 * Edits a multi-dimension value expression: a grid of compute factors named F1, F2 and so on, each
 * holding up to five dimension members, plus a formula built in a modal editor. The input arrives
 * as custom parameters, chiefly the JSON "seriesConfig". initialize attaches F7 filters to the
 * member columns, and afterBindData relabels those columns and reloads the rows from the same
 * input. Both methods map distinct dimensions to member columns by position, so they must agree.
 * initF7 stores the subject dimension id in the page cache for checkBeforeConfirm, and a validated
 * confirm returns the grid to the parent as JSON.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimCombinaDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimComputeDTO;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 多维度取值表达式配置
 */
public class ChartDimRangeConfigEditPlugin extends AbstractBasePlugIn {

    /**
     * Runs before data binding, so the F7 listeners are in place before any member selector can
     * open; it reads only custom parameters, not model data.
     */
    @Override
    public void initialize() {
        super.initialize();
        initF7();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the expression field as clickable so that click() can open the formula editor
        // for it.
        this.addClickListeners("expression");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds one factor row named F1; setMemberVisibleAndName later deletes it and rebuilds the
        // grid whenever the input carries compute info, so it survives only without such input.
        int newEntryRow = this.getModel().createNewEntryRow("statisentry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("statisentry", newEntryRow);
        entryRowEntity.set("computename", "F" + 1);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMemberVisibleAndName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is compared; an unchanged value skips the description
        // rebuild.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (Objects.equals(newValue, oldValue)) {
            return;
        }
        switch (key) {
            case "member1":
            case "member2":
            case "member3":
            case "member4":
            case "member5":
                // The factor labels in the description are built from member names, so any change
                // in the five member columns must regenerate it.
                handleChangeExpress();break;
            default:
        }
    }



    /**
     * Opens the cff_subjectformula form as a modal and passes it the current expression, its
     * description and the factor tree as JSON. bodySys must be present and numeric, because it is
     * parsed with Long.parseLong and passed on as "model".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key) {
            case "expression":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("cff_subjectformula");
                parameter.setCustomParam("enableShowNumber", false);
                parameter.setCustomParam("enableSeniorFunc", getView().getFormShowParameter().getCustomParam("enableSeniorFunc"));
                parameter.setCustomParam("expressDesc", getModel().getValue("expressiondesc"));
                parameter.setCustomParam("express", getModel().getValue("expression"));
                parameter.setCustomParam("rootname", ResManager.loadKDString("取值因子", "ChartCombinaEditPlugin_9", "tmc-cff-formplugin", new Object[0]));
                // Each grid row becomes one selectable factor node, labelled by its computename.
                List<TreeNode> treeNodes = buildTreeNodes();
                parameter.setCustomParam("treenodelist", SerializationUtils.toJsonString(treeNodes));
                parameter.setCustomParam("id", 0);
                Object bodySys = getView().getFormShowParameter().getCustomParam("bodySys");
                parameter.setCustomParam("computeItemRange", this.getView().getFormShowParameter().getCustomParam("computeItemRange"));
                parameter.setCustomParam("model",Long.parseLong(bodySys.toString()));
                parameter.setCustomParam("editable",true);
                parameter.setCaption(ResManager.loadKDString("计算表达式", "ChartCombinaEditPlugin_10","tmc-cff-formplugin", new Object[0]));
                // The action id "expression" routes the editor's result to expressionClose through
                // closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this, "expression"));
                this.getView().showForm(parameter);
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "expression":
                expressionClose(evt);break;
            default:break;
        }
    }

    /**
     * Expects a Map with the keys expression, expressiondesc and computeNameList, and writes
     * nothing when the result or computeNameList is empty. Each factor id in the description is
     * replaced with that row's member names joined by "|", and brackets are then stripped. For
     * example, "[F1]+[F2]", with F1 holding A and B and F2 holding A and C, becomes "A|B+A|C".
     */
    private void expressionClose(ClosedCallBackEvent evt) {
        if(EmptyUtil.isEmpty(evt.getReturnData())) {
            return;
        }
        Map<String, String> resultMap = (Map)evt.getReturnData();
        String expression = resultMap.get("expression");
        String expressionDesc = resultMap.get("expressiondesc");
        String computeNameList = resultMap.get("computeNameList");
        if (EmptyUtil.isEmpty(computeNameList)) {
            return;
        }
        List<TreeNode> treeNodes = buildTreeNodes();
        for (TreeNode treeNode : treeNodes) {
            String id = treeNode.getId();
            Map<String, Object> data = (Map) treeNode.getData();
            Object dimCombina = data.get("number");
            // The factor id is replaced as a whole word only, so F1 leaves F10 alone, and the
            // node's StringBuilder data is inserted as plain text.
            expressionDesc = expressionDesc.replaceAll("\\b" + Pattern.quote(id) + "\\b", Matcher.quoteReplacement(dimCombina.toString()));
        }
        if (EmptyUtil.isNoEmpty(expressionDesc)) {
            expressionDesc = expressionDesc.replaceAll("\\[","").replaceAll("]","");
        }
        getModel().setValue("expressiondesc",expressionDesc);
        getModel().setValue("expression",expression);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "confirm"://校验维度信息是否填写完整
                // checkBeforeConfirm cancels the operation when validation fails.
                checkBeforeConfirm(args);break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "confirm":
                // Rebuilds the DTO from the grid and hands it back to the caller as JSON.
                confirmAndReturn();break;
            default:
        }
    }

    /**
     * Numbers new rows by continuing from the row just before them. For example, with F1 and F2
     * present, adding one row gives size 3 and index 1; "F2" yields 2, so the new row becomes F3.
     * When no earlier row exists, the added rows are numbered from F1.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("statisentry");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            // The collection already contains the added rows, so size minus their count and one
            // points at the row before them.
            int index =entryEntity.size() - rowDataEntities.length - 1;
            if (index < 0) {
                int rowIndex = 1;
                for (RowDataEntity row : rowDataEntities) {
                    DynamicObject obj = row.getDataEntity();
                    obj.set("computename","F" + rowIndex);
                    rowIndex++;
                }
                this.getView().updateView("statisentry");
                return;
            }
            DynamicObject lastRow = entryEntity.get(index);
            String computeName = lastRow.getString("computename");
            // Every "F" is removed and the remainder must parse as an int. If nothing is left, the
            // new rows keep whatever name they already had.
            String number = computeName.replaceAll("F", "");
            if (EmptyUtil.isEmpty(number)) {
                return;
            }
            int num =  Integer.parseInt(number);
            for (RowDataEntity row : rowDataEntities) {
                // Each added row takes the next consecutive number after the previous name.
                int rowIndex = num + 1;
                DynamicObject obj = row.getDataEntity();
                obj.set("computename","F" + rowIndex);
                num++;
            }
            this.getView().updateView("statisentry");
        }
    }

    /**
     * 修改成员更改计算表达式描述
     */
    private void handleChangeExpress() {

        // Builds the description from the stored expression rather than the old description, so
        // repeated member changes always start from the factor ids. Ids are replaced with the
        // member names produced by buildTreeNodes, and brackets are removed the same way as in
        // expressionClose.
        Object express = getModel().getValue("expression");
        if (EmptyUtil.isEmpty(express)) {
            return;
        }
        String expressString = express.toString();
        List<TreeNode> treeNodes = buildTreeNodes();
        for (TreeNode treeNode : treeNodes) {
            String id = treeNode.getId();
            Map<String, Object> data = (Map) treeNode.getData();
            Object dimCombina = data.get("number");
            expressString = expressString.replaceAll("\\b" + Pattern.quote(id) + "\\b", Matcher.quoteReplacement(dimCombina.toString()));
        }
        if (EmptyUtil.isNoEmpty(expressString)) {
            expressString = expressString.replaceAll("\\[","").replaceAll("]","");
        }
        // The description is written through TmcViewInputHelper.setValWithoutPropChgEvt.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expressiondesc", expressString);
    }

    /**
     * 初始化基础信息
     */
    private void initF7() {
        // Stops silently when seriesConfig compute info, bodySys or predictModelId is missing, and
        // then no member column gets a filter or a mandatory flag.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object bodySys = formShowParameter.getCustomParam("bodySys");
        Object predictModelId = formShowParameter.getCustomParam("predictModelId");
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = getDimComputeDTOS();
        if (dimComputeInfo == null || bodySys == null || predictModelId == null) {
            return;
        }
        String prop = "id,number";
        // Finds the body system's dimension whose basedata is the subject dimension; without one,
        // no filters are attached.
        DynamicObject subjectDim = QueryServiceHelper.queryOne("cff_dimension", prop, new QFilter[]{new QFilter("bodysystem", "=",Long.parseLong(bodySys.toString())),new QFilter("basedata","=",CffDimensionEnum.SUBJECT.getNumber())});
        if (subjectDim == null) {
            return;
        }
        long subjectDimId = subjectDim.getLong("id");
        // Cached as a string for checkBeforeConfirm, which runs in a later request and cannot see
        // this local value.
        this.getPageCache().put("pageCache_subjectDimId",String.valueOf(subjectDimId));
        // predictModelId is cast to Long, so it must have been passed as a Long value. The
        // assertion stops the form when the model cannot be loaded.
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel((Long)predictModelId);
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "ChartDimRangeConfigEditPlugin_0", "tmc-cff-formplugin", new Object[0]));
        Object subjectRange=formShowParameter.getCustomParam("subjectIdRange");
        // Takes the subject ids of the model's prediction items, kept only when subjectIdRange is
        // empty or contains them.
        List<Long> subjectIds = predictionModelDTO.getPredictionItemList().stream().filter(i->EmptyUtil.isEmpty(subjectRange)||((List)subjectRange).contains(i.getSubjectId())).map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList());
        Map<Long, List<Long>> memberScopeMapByDimId = predictionModelDTO.collectMemberScopeMapByDimId();
        // Dimensions in first-seen order, one per id. For example, F1 with dimensions 10 and 20
        // and F2 with 10 and 30 give 10, 20, 30, which map to member1, member2 and member3.
        List<ChartSeriesEntryDimCombinaDTO> dimInfo = dimComputeInfo.stream().map(ChartSeriesEntryDimComputeDTO::getDimCombinaList).filter(Objects::nonNull).flatMap(Collection::stream).filter(distinctByKey(ChartSeriesEntryDimCombinaDTO::getDimId)).collect(Collectors.toList());
        EntryGrid entryGrid = getControl("statisentry");
        int index = 0;
        // Only grid columns whose key starts with "member" take part, and the n-th such column
        // receives the n-th distinct dimension.
        for (Control item : entryGrid.getItems()) {
            boolean isMember = item.getKey().startsWith("member");
            if (!isMember) {
                continue;
            }
            // Member columns beyond the number of dimensions get no filter and stay optional;
            // setMemberVisibleAndName hides them.
            if (index > dimInfo.size() -1) {
                break;
            }
            ChartSeriesEntryDimCombinaDTO dimCombinaDTO = dimInfo.get(index);
            Long dimId = dimCombinaDTO.getDimId();
            if (item instanceof BasedataEdit) {
                ((BasedataEdit) item).addBeforeF7SelectListener(evt -> {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter filter = new QFilter("bodysystem","=",Long.parseLong(bodySys.toString()));
                    filter.and("dimension","=",dimId);
                    // The subject column offers only the model's subject ids after the range
                    // filter.
                    if (Objects.equals(subjectDimId, dimId)) {//科目
                        filter.and("id", "in",subjectIds);
                        showParameter.getListFilterParameter().setFilter(filter);
                    } else {
                        // Other dimensions are narrowed to the model's member scope when that
                        // dimension has one; otherwise every member of the dimension is listed.
                        if (EmptyUtil.isNoEmpty(memberScopeMapByDimId)) {
                            List<Long> memberScopeOfDim = memberScopeMapByDimId.get(dimId);
                            if (EmptyUtil.isNoEmpty(memberScopeOfDim)) {
                                filter.and("id","in",memberScopeOfDim);
                            }
                        }
                        showParameter.getListFilterParameter().setFilter(filter);
                    }
                });
                ((BasedataEdit) item).setMustInput(true);
            }
            index++;
        }
    }

    /**
     * 根据传参，设置维度成员可见，并设置维度名称
     */
    private void setMemberVisibleAndName() {
        // Uses the same positional mapping as initF7, so a column's header names the dimension its
        // F7 filters on. The grid is then rebuilt from the input: one row per compute entry.
        Object bodySys = getView().getFormShowParameter().getCustomParam("bodySys");
        ChartSeriesEntryDimInfoDTO chartSeriesEntryDimInfoDTO = getChartSeriesEntryDimInfoDTO();
        if (chartSeriesEntryDimInfoDTO == null || bodySys == null) {
            return;
        }
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = chartSeriesEntryDimInfoDTO.getDimComputeInfo();
        if (EmptyUtil.isEmpty(dimComputeInfo)) {
            return;
        }
        List<ChartSeriesEntryDimCombinaDTO> dimInfo = dimComputeInfo.stream().map(ChartSeriesEntryDimComputeDTO::getDimCombinaList).filter(Objects::nonNull).flatMap(Collection::stream).filter(distinctByKey(ChartSeriesEntryDimCombinaDTO::getDimId)).collect(Collectors.toList());
        EntryGrid entryGrid = getControl("statisentry");
        int index = 0;
        for (Control item : entryGrid.getItems()) {
            boolean isMember = item.getKey().startsWith("member");
            if (!isMember) {
                continue;
            }
            if (index > dimInfo.size() -1) {
                // Unused member columns are hidden; the index still advances.
                item.getView().setVisible(false,item.getKey());
                index++;
                continue;
            }
            ChartSeriesEntryDimCombinaDTO dimCombinaDTO = dimInfo.get(index);
            // The header shows the dimension name taken from the input.
            entryGrid.setColumnProperty(item.getKey(), "header" , new LocaleString(dimCombinaDTO.getDimName()));
            index++;
        }
        // Clearing first removes the default F1 row from afterCreateNewData, so the rows match the
        // input one to one.
        this.getModel().deleteEntryData("statisentry");
        this.getModel().batchCreateNewEntryRow("statisentry", dimComputeInfo.size());
        List<Long> dimIds = dimInfo.stream().map(ChartSeriesEntryDimCombinaDTO::getDimId).collect(Collectors.toList());
        int rowIndex = 0;
        for (ChartSeriesEntryDimComputeDTO computeDTO : dimComputeInfo) {
            // Names from the input overwrite any names assigned while the rows were created.
            this.getModel().setValue("computename", computeDTO.getComputeName(), rowIndex);
            List<ChartSeriesEntryDimCombinaDTO> dimCombinaList = computeDTO.getDimCombinaList();
            if (EmptyUtil.isEmpty(dimCombinaList)) {
                rowIndex++;
                continue;
            }
            // Members go into the column whose header carries their dimension id, so gaps in a
            // saved list do not shift them; list order is used only when the id is unknown.
            int memberIndex = 1;
            for (ChartSeriesEntryDimCombinaDTO dimCombinaDTO : dimCombinaList) {
                int dimPos = dimIds.indexOf(dimCombinaDTO.getDimId());
                String prop = "member" + (dimPos >= 0 ? dimPos + 1 : memberIndex);
                this.getModel().setValue(prop, dimCombinaDTO.getMemberId(), rowIndex);
                memberIndex++;
            }
            rowIndex++;
        }
        this.getView().updateView("statisentry");
        // Restores the saved expression and its text after the rows, so the form reopens showing
        // what was last confirmed.
        getModel().setValue("expression",chartSeriesEntryDimInfoDTO.getExpress());
        getModel().setValue("expressiondesc",chartSeriesEntryDimInfoDTO.getExpressText());
        this.getView().updateView("flexpanelapexpress");

    }

    /**
     * 获取入参维度明细数据
     * @return 维度明细数据，无则返回null
     */
    private List<ChartSeriesEntryDimComputeDTO> getDimComputeDTOS() {
        // Returns null for both a missing config and an empty compute list, so callers test only
        // for null.
        ChartSeriesEntryDimInfoDTO chartSeriesEntry = getChartSeriesEntryDimInfoDTO();
        if (chartSeriesEntry == null) {
            return null;
        }
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = chartSeriesEntry.getDimComputeInfo();
        if (EmptyUtil.isEmpty(dimComputeInfo)) {
            return null;
        }
        return dimComputeInfo;
    }

    /**
     * 获取入参维度信息数据
     * @return 维度信息数据，无则返回null
     */
    private ChartSeriesEntryDimInfoDTO getChartSeriesEntryDimInfoDTO() {
        // Parses seriesConfig from JSON on every call, so each caller gets its own object.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isEmpty(customParams)) {
            return null;
        }
        Object seriesConfig = formShowParameter.getCustomParam("seriesConfig");
        if (EmptyUtil.isEmpty(seriesConfig)) {
            return null;
        }
        return SerializationUtils.fromJsonString(seriesConfig.toString(), ChartSeriesEntryDimInfoDTO.class);
    }

    /**
     * Builds a stateful filter that passes only the first element for each key and drops elements
     * whose key is null. It needs a fresh predicate per stream. For example, keys 10, 20, 10 and
     * null let only the first two elements through.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, Object> key)
    {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> {
            Object mapKey = key.apply(t);
            // The null check comes first because ConcurrentHashMap rejects null keys.
            if (null == mapKey) {
                return false;
            }
            return map.putIfAbsent(mapKey, Boolean.TRUE) == null;
        };

    }

    /**
     * Builds one root-level node per grid row, with parent "0" and the computename as both id and
     * text. Its "number" data holds the row's member names joined by "|" in member1 to member5
     * order, skipping empty columns. For example, member1 "A" and member3 "C" give "A|C". An empty
     * grid gives an empty list.
     */
    private List<TreeNode> buildTreeNodes() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("statisentry");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return new ArrayList<>(0);
        }
        return entryEntity.stream().map(i -> {
            TreeNode node = new TreeNode();
            node.setId(i.getString("computename"));
            node.setText(i.getString("computename"));
            node.setParentid("0");
            Map<String, Object> data = new HashMap<>(16);
            StringBuilder express = new StringBuilder();
            for (int j = 1; j<=5;j++) {
                DynamicObject member =  i.getDynamicObject("member"+j);
                if (!EmptyUtil.isEmpty(member)) {
                    express.append(member.getString("name")).append("|");
                }
            }
            // Drops the trailing separator, and only when at least one member was added.
            if (express.length() > 0) {
                express.deleteCharAt(express.length() - 1);
            }
            data.put("number",express);
            node.setData(data);
            return node;
        }).collect(Collectors.toList());
    }

    /**
     * Cancels when the input has no compute info. A row must fill member1 up to the input's
     * distinct dimension count only when its name appears in the expression. When the input flag
     * dimInfoNotSame is true, a further cross-row rule applies to the grid's current values.
     */
    private void checkBeforeConfirm(BeforeDoOperationEventArgs args) {
        List<ChartSeriesEntryDimComputeDTO> dimComputeInfo = getDimComputeDTOS();
        if (dimComputeInfo == null || dimComputeInfo.isEmpty()) {
            args.setCancel(true);
            return;
        }
        // The count comes from the input config rather than the grid, so it matches the number of
        // visible mandatory columns.
        long dimCount = dimComputeInfo.stream().map(ChartSeriesEntryDimComputeDTO::getDimCombinaList).filter(Objects::nonNull).flatMap(Collection::stream).filter(distinctByKey(ChartSeriesEntryDimCombinaDTO::getDimId)).count();
        String express = (String)getModel().getValue("expression");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("statisentry");
        for (DynamicObject entry : entryEntity ) {
            String name = entry.getString("computename");
            // Rows not used by the expression may leave their members empty.
            if (!express.contains(name)) {
                continue;
            }
            for (int i = 1;i<= dimCount;i++) {
                DynamicObject member = entry.getDynamicObject("member" + i);
                if (EmptyUtil.isEmpty(member)) {
                    String errMsg = ResManager.loadKDString("请先设置取值因子“%1$s”的维度成员范围。",
                            "ChartDimRangeConfigEditPlugin_1", "tmc-cff-formplugin");
                    getView().showTipNotification(String.format(errMsg ,name));
                    args.setCancel(true);
                    return;
                }
            }
        }
        Object enableDimInfoDiff = this.getView().getFormShowParameter().getCustomParam("dimInfoNotSame");
        if (Objects.nonNull(enableDimInfoDiff) &&
                Boolean.parseBoolean(enableDimInfoDiff.toString())) {
            String subjectDimIdStr = this.getPageCache().get("pageCache_subjectDimId");
            // Falls back to 0 when initF7 cached nothing.
            long subjectDimId = EmptyUtil.isEmpty(subjectDimIdStr) ? 0 : Long.parseLong(subjectDimIdStr);
            if (EmptyUtil.isNoEmpty(subjectDimId)) {
                // getEntryData gives every row a list, possibly empty, so the flatMap below always
                // has a collection to stream.
                ChartSeriesEntryDimInfoDTO dimInfoDTO = getEntryData();
                if (EmptyUtil.isEmpty(dimInfoDTO.getDimComputeInfo())) {
                    dimInfoDTO.setDimComputeInfo(new ArrayList<>(0));
                }
                long subjectCount = dimInfoDTO.getDimComputeInfo().stream()
                        .map(ChartSeriesEntryDimComputeDTO::getDimCombinaList)
                        .flatMap(Collection::stream)
                        .filter(combina -> Objects.equals(combina.getDimId(), subjectDimId))
                        .map(ChartSeriesEntryDimCombinaDTO::getMemberId).distinct().count();
                // The rule applies only when more than one distinct subject member is used. Every
                // other dimension must then carry a single member across all rows. For example, F1
                // with S1 and O1 and F2 with S2 and O1 pass, but changing F2 to O2 fails.
                if (subjectCount > 1L) {
                    Map<Long, List<ChartSeriesEntryDimCombinaDTO>> dimInfoMap = dimInfoDTO.getDimComputeInfo().stream()
                            .map(ChartSeriesEntryDimComputeDTO::getDimCombinaList)
                            .flatMap(Collection::stream)
                            .filter(combina -> !Objects.equals(combina.getDimId(), subjectDimId))
                            .collect(Collectors.groupingBy(ChartSeriesEntryDimCombinaDTO::getDimId));

                    // Groups the non-subject selections by dimension id; any group holding two
                    // distinct member ids cancels the save.
                    for (Map.Entry<Long, List<ChartSeriesEntryDimCombinaDTO>> entry : dimInfoMap.entrySet()) {
                        List<ChartSeriesEntryDimCombinaDTO> value = entry.getValue();
                        if (EmptyUtil.isEmpty(value)) {
                            continue;
                        }
                        boolean multiMember = value.stream().map(ChartSeriesEntryDimCombinaDTO::getMemberId).distinct().count() > 1;
                        if (multiMember) {
                            String errMsg = ResManager.loadKDString("保存失败，当前业务指标的取值因子配置项中，当预测项目成员不一致时，其他的维度成员选择应保持一致。即仅支持如“A|B1；A|B2”的维度组合配置。",
                                    "ChartDimRangeConfigEditPlugin_2", "tmc-cff-formplugin");
                            getView().showTipNotification(errMsg);
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Sends the current grid, not the original input, back to the parent as a JSON string.
     */
    private void confirmAndReturn() {
        ChartSeriesEntryDimInfoDTO dimInfoDTO = getEntryData();
        getView().returnDataToParent(SerializationUtils.toJsonString(dimInfoDTO));
    }

    /**
     * Builds the DTO from the model with multiDimCompute always true. For each row, every filled
     * member column adds one entry whose dimension id and name come from the member's "dimension"
     * object. Empty columns are skipped, so positions close up and a list may hold fewer than five
     * entries.
     */
    private ChartSeriesEntryDimInfoDTO getEntryData() {
        ChartSeriesEntryDimInfoDTO dimInfoDTO = new ChartSeriesEntryDimInfoDTO();
        dimInfoDTO.setMultiDimCompute(true);
        dimInfoDTO.setExpress((String) getModel().getValue("expression"));
        dimInfoDTO.setExpressText((String) getModel().getValue("expressiondesc"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("statisentry");
        // Keeps the grid's row order, which preserves the F-number sequence.
        List<ChartSeriesEntryDimComputeDTO> dimComputeDTOS = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            ChartSeriesEntryDimComputeDTO computeDTO = new ChartSeriesEntryDimComputeDTO();
            computeDTO.setComputeName(entry.getString("computename"));
            List<ChartSeriesEntryDimCombinaDTO> dimCombinaList =  new ArrayList<>();
            for (int i = 1; i <=5 ; i++) {
                ChartSeriesEntryDimCombinaDTO combinaDTO = new ChartSeriesEntryDimCombinaDTO();
                DynamicObject member = entry.getDynamicObject("member" + i);
                if (!EmptyUtil.isEmpty(member)) {
                    DynamicObject dimObj = member.getDynamicObject("dimension");
                    combinaDTO.setDimId(dimObj.getLong("id"));
                    combinaDTO.setDimName(dimObj.getString("name"));
                    combinaDTO.setMemberId(member.getLong("id"));
                    combinaDTO.setMemberName(member.getString("name"));
                    dimCombinaList.add(combinaDTO);
                }
            }
            computeDTO.setDimCombinaList(dimCombinaList);
            dimComputeDTOS.add(computeDTO);
        }
        dimInfoDTO.setDimComputeInfo(dimComputeDTOS);
        return dimInfoDTO;
    }


}

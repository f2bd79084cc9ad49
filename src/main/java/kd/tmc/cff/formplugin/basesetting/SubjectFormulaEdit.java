/*
 * Runs a dialog for editing a forecast item's formula and hands the result back to the page that
 * opened it. Setup builds two trees: the forecast items, from the "treenodelist" parameter or a
 * cff_member query and cached as JSON in "subjectcache", and the operator symbols. Clicking an
 * item or symbol appends to two parallel fields: "expression" holds bracketed ids and
 * "expression_show" holds bracketed numbers or raw ids. Every change to "expression_show" runs
 * validation, which checks syntax and circular references, maps numbers back to ids through the
 * cache and rewrites the description fields. On the "comfirm" operation the same validation can
 * cancel the operation; on success the values go back to the parent and the dialog closes.
 */
package kd.tmc.cff.formplugin.basesetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.OperationSymbolEnum;
import kd.tmc.cff.common.enums.SeniorOperationSymbolEnum;
import kd.tmc.cff.common.enums.WaysEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Title: SubjectFormulaEdit
 * @Description: 预测项目公式编辑器
 */
public class SubjectFormulaEdit extends AbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {

    private static final Log logger = LogFactory.getLog(SubjectFormulaEdit.class);
    /**
     * Grey text set by buildTree on items missing from a non-empty "enableIds" list; such items
     * stay in the tree, but treeNodeClick ignores clicks on them.
     */
    private static final String DISABLE_NODE_COLOR = "#c6c6c6";

    /**
     * Both trees send clicks to treeNodeClick, which tells them apart by control key; no lazy-load
     * listener is added because both trees are built in full up front.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView accountTreeView = getView().getControl("accounttreeviewap");
        accountTreeView.addTreeNodeClickListener(this);

        TreeView calcTreeView = getView().getControl("calcctreeviewap");
        calcTreeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(@SuppressWarnings("rawtypes") EventObject e) {
        // Order matters: initSubjectTree must run before anything reads "subjectcache", and the
        // operator tree is drawn after the item tree is shown.
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // 初始化树形控件
        this.initSubjectTree();

        // 公式输入框展示
        Object express = fsp.getCustomParam("express");
        this.getModel().setValue("expression", express);
        if (EmptyUtil.isNoEmpty(express)) {
            // A null event is passed so a trailing operator is not rejected while loading. The
            // stored expression holds ids, so initExpressDesc is told to match bracketed tokens by
            // "id" and rewrite them into names and numbers.
            Pair<Set<Object>, Boolean> setBooleanPair = this.checkLegitimacyOfExpress(express.toString(), null);
            this.initExpressDesc(setBooleanPair.getLeft(), express.toString(), "id");
        }

        TreeView accountTreeView = this.getView().getControl("accounttreeviewap");
        accountTreeView.setRootVisible(true);
        // 初始化运算符树
        this.initOperationTree();
        // The "editable" parameter set to false locks the text field, and treeNodeClick also
        // returns early, so the formula cannot change by any route.
        if (!this.pageEditable()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"expression"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The operation key is matched as spelled. The number-based display text is validated with
        // the event attached, so a failure shows a tip and cancels the operation instead of
        // writing into the description fields.
        if ("comfirm".equals(operateKey)) {
            this.validatorExpress(this.getModel().getValue("expression_show"), args);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if ("comfirm".equals(operateKey) && result.isSuccess()) {
            String express = (String) getModel().getValue("expression");
            String expressDesc = (String) getModel().getValue("expressiondesc_tag");
            String expressDescShow = (String) getModel().getValue("expressiondesc");
            // Only the "treenodelist" branch of validatorExpress fills this page-cache entry, so
            // in the query-based mode the parent receives null here.
            String computeNameList = getPageCache().get("computeNameList");
            // 把公式返回给父页面
            Map<String, String> resultMap = new HashMap<String, String>() {
                private static final long serialVersionUID = 1L;

                {
                    put("expression", express);
                    put("expressiondesc", expressDesc);
                    put("expression_show", expressDescShow);
                    put("computeNameList", computeNameList);
                }
            };

            getView().returnDataToParent(resultMap);
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (!this.pageEditable()) {
            return;
        }
        switch (key) {
            case "accounttreeviewap":
                Object selectNodeId = Optional.ofNullable(evt.getNodeId()).orElse(null);
                // 点击到根节点不做处理
                if (null == selectNodeId || evt.getParentNodeId().toString().isEmpty()) {
                    break;
                }

                // 查询可用预测项目
                String enableIdsStr = (String) getView().getFormShowParameter().getCustomParam("enableIds");
                // A missing or empty "enableIds" list allows every item; otherwise a click on an
                // item outside the list is ignored, matching the grey colour buildTree gave it.
                List<String> enableIds = Optional.ofNullable(enableIdsStr).map(ids -> JSONArray.parseArray(ids, String.class)).orElseGet(ArrayList::new);
                if (!enableIds.isEmpty() && !enableIds.contains(selectNodeId)) {
                    break;
                }

                // 表达式中拼接所选预测项目id
                String formula = Optional.ofNullable(this.getModel().getValue("expression")).map(Objects::toString).orElse("");
                // The id expression always gains a bracketed id, for example "[101]+" plus node
                // 102 gives "[101]+[102]".
                String newValue = String.format("%s[%s]", formula, selectNodeId);
                this.getModel().setValue("expression", newValue);
                // 控制是否需要替换展示公式
                Boolean enableNumberShow =
                        Optional.ofNullable(getView().getFormShowParameter().getCustomParam("enableShowNumber")).map(i -> Boolean.parseBoolean(i.toString())).orElse(true);
                if (enableNumberShow) {
                    // 查询预测项目编码
                    String numberByNodeId = this.getNumberByNodeId(selectNodeId);
                    String showTag = Optional.ofNullable(this.getModel().getValue("expression_show")).map(Objects::toString).orElse("");
                    // Setting "expression_show" fires propertyChanged, so every click re-runs
                    // validation and refreshes the description fields.
                    this.getModel().setValue("expression_show", String.format("%s[%s]", showTag, numberByNodeId));
                } else {
                    this.getModel().setValue("expression_show", newValue);
                }
                break;
            case "calcctreeviewap":
                TreeView calcTreeView = this.getView().getControl("calcctreeviewap");
                // Operator tree ids are "root-0" for the root and "sub-<id>" for group nodes, so
                // these prefixes mark the non-leaf nodes that a click must not insert.
                String selectId = Optional.ofNullable(evt.getNodeId()).map(Objects::toString).orElse(null);
                // 点击到根节点不做处理
                if (EmptyUtil.isEmpty(selectId) || selectId.startsWith("sub")
                        || selectId.startsWith("root")) {
                    break;
                }

                // 判断是否可用 根据预测 限制单据类型运算符
                String symbol = Optional.ofNullable(calcTreeView.getTreeState().getFocusNode().get("text")).map(Objects::toString).orElse("");
                // 校验所选运算符是否在允许的计算符号范围内
                Object itemRangeObj = this.getView().getFormShowParameter().getCustomParam("computeItemRange");
                // A non-empty "computeItemRange" list limits which symbols may be inserted. Any
                // symbol outside it is refused with a tip, and neither field changes.
                if (EmptyUtil.isNoEmpty(itemRangeObj) && itemRangeObj instanceof List) {
                    List<String> itemRange = (List<String>) itemRangeObj;
                    if (EmptyUtil.isNoEmpty(itemRange)) {
                        if (!itemRange.contains(symbol)) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("当前业务指标的计算公式不支持除了“+、-”之外的表达式运算。",
                                            "SubjectFormulaEdit_07", "tmc-cff-formplugin"));
                            break;
                        }
                    }
                }
                // 数学函数替换为展示代码
                String expressTag = Optional.ofNullable(this.getModel().getValue("expression")).map(Objects::toString).orElse("");
                String expressShowTag = Optional.ofNullable(this.getModel().getValue("expression_show")).map(Objects::toString).orElse("");
                // A math function's tree text is swapped for its show code before being appended.
                // Operators and functions are appended without brackets, and the same text goes
                // into both fields so they stay in step.
                SeniorOperationSymbolEnum seniorEnum = SeniorOperationSymbolEnum.getEnum(symbol);
                if (EmptyUtil.isNoEmpty(seniorEnum)) {
                    symbol = seniorEnum.getShowCode();
                }
                this.getModel().setValue("expression", String.format("%s%s", expressTag, symbol));
                this.getModel().setValue("expression_show",String.format("%s%s", expressShowTag, symbol));
                break;
            default:
                break;
        }
    }

    /**
     * 查询预测项目编码
     */
    private String getNumberByNodeId(Object selectNodeId) {
        // 从缓存的预测项目树中读取
        Object subjectJson = this.getModel().getValue("subjectcache");
        // Reads the JSON written by initSubjectTree: a map from node id to a serialized TreeNode
        // whose "data" map holds "number". Any missing level gives "", which turns into an empty
        // "[]" in the display text.
        if (EmptyUtil.isEmpty(subjectJson)) {
            return "";
        }
        Map subjectJsonMap = SerializationUtils.fromJsonString(subjectJson.toString(), HashMap.class);
        if (EmptyUtil.isEmpty(subjectJsonMap)) {
            return "";
        }
        Map node = (LinkedHashMap) subjectJsonMap.get(selectNodeId);
        if (EmptyUtil.isEmpty(node)) {
            return "";
        }
        Map nodeData = (LinkedHashMap) node.get("data");
        if (EmptyUtil.isEmpty(nodeData)) {
            return "";
        }
        Object subjectNumber = nodeData.get("number");
        if (EmptyUtil.isEmpty(subjectNumber)) {
            return "";
        }
        return subjectNumber.toString();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, which fits a single-value header field.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if ("expression_show".equals(name)) {
            // Text over 2000 characters is refused. The old value is restored without firing
            // another change event, which prevents this handler from running again, and validation
            // is skipped.
            if (newValue != null && newValue.toString().length() > 2000) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("公式长度小于等于2000个字符。",
                                "SubjectFormulaEdit_08", "tmc-cff-formplugin"));
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expression_show", oldValue);
                return;
            }
            // A null event means errors are written into the description fields through
            // showWarnMsg rather than shown as a popup, because no operation is running.
            this.validatorExpress(newValue, null);

        }
    }

    /**
     * Left empty because both trees are fully built before they are shown.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    /**
     * @Description: 初始化科目树
     */
    private void initSubjectTree() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelId = fsp.getCustomParam("model");
        Object subjectId = fsp.getCustomParam("id");
        Object subjectRange = fsp.getCustomParam("subjectIdRange");
        String enableIdsStr = (String) fsp.getCustomParam("enableIds");
        List<Long> enableIds = Optional.ofNullable(enableIdsStr).map(ids -> JSONArray.parseArray(ids, Long.class)).orElseGet(ArrayList::new);

        String rootName = this.getRootName();
        // Fallback root with id "0". The loop below replaces it with the synthetic "0" entry that
        // getSubjectAllNodeByModelId always inserts first.
        TreeNode root = new TreeNode("", BigDecimal.ZERO.toString(), rootName);
        // 获取科目所有层级的节点（包含最顶级的节点信息）
        Map<String, TreeNode> allNode = this.getSubjectAllNodeByModelId(modelId, subjectId, subjectRange);

        for (Map.Entry<String, TreeNode> entry : allNode.entrySet()) {
            TreeNode node = entry.getValue();
            if ("0".equals(node.getId()) || node.getId() == null) {
                root = node; // 获取到顶级节点后，以第一级科目为基准画树
                break;
            }
        }
        // 缓存所有节点数据
        String subjectInfo = SerializationUtils.toJsonString(allNode);
        this.getModel().setValue("subjectcache", subjectInfo);
        // 除去最顶级开始画树
        this.buildTree(allNode, root, enableIds);
        // The empty parent id is what treeNodeClick checks to ignore clicks on the root.
        root.setParentid("");
        TreeView treeleft = this.getView().getControl("accounttreeviewap");
        // Clearing first keeps a rebuild from duplicating nodes; only the root is added because
        // its children hang off it.
        treeleft.deleteAllNodes();
        treeleft.updateNode(root);
        treeleft.addNode(root);
        treeleft.expand(root.getId());
    }

    private String getRootName() {
        String rootName = ResManager.loadKDString("预测项目", "DimMemberTreeUtils_0",
                "tmc-cff-formplugin");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A non-empty "rootname" parameter replaces the localized default; the same name labels
        // the synthetic root node in createTreeNode.
        Object rootNameParam = fsp.getCustomParam("rootname");
        if (EmptyUtil.isEmpty(rootNameParam)) {
            return rootName;
        }
        return rootNameParam.toString();
    }

    /**
     * @Description: 初始化运算符树
     */
    private void initOperationTree() {
        String rootName = ResManager.loadKDString("表达式符号", "SubjectFormulaEdit_04",
                "tmc-cff-formplugin");
        // 值拼接上root标识，为了保持唯一性
        TreeNode root = new TreeNode("", String.format("%s-%s", "root", BigDecimal.ZERO),
                rootName);
        List<TreeNode> subNodes = new ArrayList<>(10);
        // 汇总计算 节点
        TreeNode calcSummaryNode = buildSummarySubTree(subNodes, OperationSymbolEnum.getValueOfAllElement(),
                ResManager.loadKDString("计算符号", "SubjectFormulaEdit_05", "tmc-cff-formplugin"), root);

        // 初始化数学函数运算符 pid是表达式符号
        TreeNode calcSeniorNode = null;
        // The math-function group is added only when "enableSeniorFunc" parses as true; otherwise
        // only the arithmetic group exists.
        Object enableSenior = this.getView().getFormShowParameter().getCustomParam("enableSeniorFunc");
        if (EmptyUtil.isNoEmpty(enableSenior) && Boolean.parseBoolean(enableSenior.toString())) {
            calcSeniorNode = buildSummarySubTree(subNodes, SeniorOperationSymbolEnum.getValueOfAllElement(),
                    ResManager.loadKDString("数学函数", "SubjectFormulaEdit_10", "tmc-cff-formplugin"), root);
        }
        // 加入根节点下
        root.setChildren(subNodes);
        TreeView tree = this.getView().getControl("calcctreeviewap");
        tree.updateNode(root);
        tree.addNode(root);
        tree.expand(calcSummaryNode.getId());
        if (calcSeniorNode != null) {
            tree.expand(calcSeniorNode.getId());
        }
        tree.expand(root.getId());
    }

    @SuppressWarnings("SameParameterValue")
    private TreeNode buildSummarySubTree(List<TreeNode> subNodes, String[] symbols, String name, TreeNode root) {
        // 第一层 汇总计算节点
        String summaryId = String.valueOf(DB.genGlobalLongId());
        // The group id gets a "sub-" prefix so clicks on it are skipped. Each leaf gets a fresh
        // global id and shows the symbol as text, and treeNodeClick reads that text. The group is
        // added to subNodes and also returned so the caller can expand it.
        TreeNode summaryNode = new TreeNode(root.getId(), String.format("%s-%s", "sub", summaryId), name);
        // 第二层，运算符节点
        List<TreeNode> sonNodes = new ArrayList<>(symbols.length);
        for (String value : symbols) {
            TreeNode node = new TreeNode(summaryId, String.valueOf(DB.genGlobalLongId()), value);
            sonNodes.add(node);
        }
        summaryNode.setChildren(sonNodes);
        subNodes.add(summaryNode);
        return summaryNode;
    }

    /**
     * @Description: 根据账簿和模型id查询所有预测项目节点
     */
    private Map<String, TreeNode> getSubjectAllNodeByModelId(Object modelId, Object subjectId, Object subjectRange) {
        // Insertion order is kept, and key "0" always holds a synthetic root made from a null row.
        // A passed node with id "0" would overwrite that root.
        Map<String, TreeNode> allNode = new LinkedHashMap<>(16);
        allNode.put("0", this.createTreeNode(null));
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String treeNodeList = (String) fsp.getCustomParam("treenodelist");
        // With no "treenodelist" parameter, items come from cff_member; otherwise the passed nodes
        // are used as they are, keyed by their ids.
        if(EmptyUtil.isEmpty(treeNodeList)){
            // 如果模型没有传递，就查询默认的
            this.buildDefaultTreeNode(modelId, subjectId, subjectRange, allNode);
        }else{
            // 使用传递过来的树结构的数据
            List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(treeNodeList, TreeNode.class);
            for (TreeNode treeNode : treeNodes) {
                allNode.put(treeNode.getId(), treeNode);
            }
        }
        return allNode;
    }

    /**
     * 默认树结构
     */
    private void buildDefaultTreeNode(Object modelId, Object subjectId, Object subjectRange, Map<String, TreeNode> allNode) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("bodysysmanage", "=", modelId));
        qFilters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
        // The item being edited is left out of the tree, so it cannot be picked directly into its
        // own formula.
        if (null != subjectId) {
            qFilters.add(new QFilter("id", "!=", subjectId));
        }
        // "subjectIdRange" narrows the tree only when it is a non-empty List; other types are
        // ignored.
        if (EmptyUtil.isNoEmpty(subjectRange) && subjectRange instanceof List) {
            qFilters.add(new QFilter("id", "in", subjectRange));
        }

        String selectFields = "id as id,name as name,number as number,parent.id as parentid,isleaf,longnumber,level as dseq,level,sourceid,sourceparentid";
        // Rows come back ordered by level. Each row with a non-empty id becomes a node keyed by
        // that id; parent links are resolved later in buildTree.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SubjectFormula.getSubjectTreeOfFormula", "cff_member", selectFields,
                qFilters.toArray(new QFilter[0]), "level")) {
            Row row;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                if (EmptyUtil.isNotEmpty(row.getString("id"))) {
                    // 将该节点的信息写入的树节点
                    TreeNode treeNode = this.createTreeNode(row);
                    allNode.put(row.getString("id"), treeNode);
                }
            }
        }
    }

    private TreeNode createTreeNode(Row nodeData) {
        TreeNode node = new TreeNode();
        String rootName = this.getRootName();
        // A null row stands for the synthetic root: id "0", empty parent, number "ROOT", level 0.
        // Because the cache includes it, the reverse number lookup in validatorExpress also maps
        // "ROOT" to "0".
        node.setId(nodeData == null ? "0" : nodeData.getString("id"));
        node.setParentid(nodeData == null ? "" : nodeData.getString("parentid"));
        node.setText(nodeData == null ? rootName : nodeData.getString("name"));
        // 给树节点添加数据，用于取用
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", nodeData == null ? "0" : nodeData.getString("id"));
        data.put("name", nodeData == null ? rootName : nodeData.getString("name"));
        data.put("number", nodeData == null ? "ROOT" : nodeData.getString("number"));
        data.put("parentid", nodeData == null ? "" : nodeData.getString("parentid"));
        data.put("sourceid", nodeData == null ? "" : nodeData.getLong("sourceid"));
        data.put("sourceparentid", nodeData == null ? "" : nodeData.getLong("sourceparentid"));
        data.put("isleaf", nodeData == null ? Boolean.FALSE : nodeData.getBoolean("isleaf"));
        data.put("level", nodeData == null ? Integer.valueOf(0) : nodeData.getInteger("level"));
        node.setData(data);
        return node;
    }

    /**
     * 菜单树形递归绘制方法
     */
    private void buildTree(Map<String, TreeNode> map, TreeNode root, List<Long> enableIds) {
        // Each node with a non-empty parent id is attached to that parent when the parent is
        // present and not "0". Otherwise it goes under root, unless it is the root itself. For
        // example, item 5 with parent 3 becomes a child of 3, and item 7 whose parent was filtered
        // out lands under root. Nodes with an empty parent id, such as the synthetic root, are
        // never attached.
        for (Map.Entry<String, TreeNode> entry : map.entrySet()) {
            String id = entry.getKey();
            TreeNode node = entry.getValue();
            String partntId = node.getParentid();

            // 设置不可用节点颜色
            if (!enableIds.isEmpty() && !enableIds.contains(Long.valueOf(id))) {
                node.setColor(DISABLE_NODE_COLOR);
            }

            if (EmptyUtil.isNotEmpty(partntId)) {
                if (!"0".equals(partntId) && map.get(partntId) != null) {
                    TreeNode parent = map.get(partntId);
                    parent.addChild(node);
                } else {
                    if (!id.equals(root.getId())) {
                        root.addChild(node);
                    }
                }
            }
        }
    }

    /**
     * 根据表达式ID，补充表达式名称等相关信息，保存到相应字段
     */
    private Set<Object> initExpressDesc(Set<Object> ids, String express, String replaceProp) {
        // 直接走传来的树形结构，就以number进行判断
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object treeNodeList = fsp.getCustomParam("treenodelist");
        // In the passed-tree mode all three expression fields are set to the text as given. The
        // description is built by plain substring replacement of each node id with its
        // "expression_name_show", or failing that its "number".
        if(EmptyUtil.isNoEmpty(treeNodeList)){
            this.getModel().setValue("expression",express);
            this.getModel().setValue("expressiondesc_tag", express);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expression_show", express);
            List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(treeNodeList.toString(), TreeNode.class);
            if(EmptyUtil.isNoEmpty(treeNodes)){
                String expressCode = express;
                for (TreeNode treeNode : treeNodes) {
                    String id = treeNode.getId();
                    Map data = (Map<String,Object>) treeNode.getData();
                    if(EmptyUtil.isEmpty(data)){
                        continue;
                    }
                    Object showName = data.get("expression_name_show");
                    if(EmptyUtil.isNoEmpty(showName)){
                        expressCode = expressCode.replace(id, showName.toString());
                        continue;
                    }
                    // 展示编码值
                    Object number = data.get("number");
                    if(EmptyUtil.isEmpty(number)){
                        continue;
                    }
                    expressCode = expressCode.replace(id, number.toString());
                }
                this.getModel().setValue("expressiondesc", expressCode);
            }
            // Returns the passed nodes' ids, which validatorExpress uses as the set of known
            // tokens.
            return treeNodes==null?ids:treeNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        }else{
            // 表达式代码
            String expressCode = express;
            String expressId = express;
            DynamicObjectCollection datas = null;
            // An empty expression skips the query. The fields are still reset below, and the given
            // ids are returned.
            if (!express.isEmpty()) {
                // Each token must parse as a long, so this branch expects numeric tokens.
                List<Long> idList = ids.stream().map(i -> Long.parseLong(i.toString())).collect(Collectors.toList());
                datas = QueryServiceHelper.query("cff_member", "id,number,name", new QFilter[]{new QFilter("id", "in", idList)});
                if (EmptyUtil.isNoEmpty(datas)) {
                    for (DynamicObject data : datas) {
                        Long id = data.getLong("id");
                        String name = data.getString("name");
                        String number = data.getString("number");
                        // The bracketed token that matches replaceProp ("id" at load, "number"
                        // during validation) is rewritten in three copies. For example, "[A01]"
                        // for a row with id 11 and name N becomes "[N]" in the description, "[11]"
                        // in "expression" and "[A01]" in the display.
                        express = express.replace("[" + data.getString(replaceProp) + "]", "[" + name + "]");
                        expressId = expressId.replace("[" + data.getString(replaceProp) + "]", "[" + id + "]");
                        expressCode = expressCode.replace("[" + data.getString(replaceProp) + "]", "[" + number + "]");
                    }
                }
            }
            // Written without a change event so that rewriting the display text does not trigger
            // validation again.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expression_show", expressCode);
            this.getModel().setValue("expression", expressId);
            this.getModel().setValue("expressiondesc", express);
            this.getModel().setValue("expressiondesc_tag", express);
            // The numbers of the rows found are returned; if none were found, the ids passed in
            // are returned unchanged.
            if (datas != null && !datas.isEmpty()) {
                return datas.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            } else {
                return ids;
            }
        }

    }

    /**
     * 校验公式正确性，连续运算符，()组成等;传统的公式数学函数公式校验逻辑
     */
    private Pair<Set<Object>, Boolean> checkLegitimacyOfExpress(String express, BeforeDoOperationEventArgs opEvent) {
        // Returns the bracketed tokens together with a pass flag. On any syntax failure the token
        // set is null, so callers must read the flag first.
        Set<Object> subjectIds = new HashSet<>(16);
        Boolean checkResult = Boolean.TRUE;
        // 操作校验时，不允许以运算符结尾
        if (opEvent != null && OperationSymbolEnum.listNumericOperationSymbol().stream()
                .anyMatch(express::endsWith)) {
            return new MutablePair<>(null, Boolean.FALSE);
        }
        // 校验两组连续运算符，防止出现，/+之类的非法的
        if (OperationSymbolEnum.listTwoNumericOperationSymbolCombination().stream()
                .anyMatch(express::contains)) {
            return new MutablePair<>(null, Boolean.FALSE);
        }
        // 校验括号是否成对出现，[]元素之间须有运算符
        if (!OperationSymbolEnum.isPairedBracket(express) || !OperationSymbolEnum.isPairedSquareBracket(express)) {
            return new MutablePair<>(null, Boolean.FALSE);
        }

        // 使用方法检测数学函数 是否存在数学函数和运算符
        boolean symbol = OperationSymbolEnum.listNumericOperationSymbol().stream()
                .anyMatch(i -> express.contains("]" + i + "[") || express.contains("]" + i)
                        || express.contains(i + "["));
        boolean seniorSymbol = Arrays.stream(SeniorOperationSymbolEnum.values())
                .anyMatch(i -> express.contains(i.getValue()));
        if (!symbol && !seniorSymbol) {
            String[] split = express.split("[\\[\\]]");
            for (String str : split) {
                if (!EmptyUtil.isEmpty(str)) {
                    subjectIds.add(str);
                }
            }
        } else {
            // 按照公式代码来计算，防止其他意外
            try {
                String[] values = FormulaEngine.extractVariables(express);
                if (EmptyUtil.isNoEmpty(values)) {
                    for (String expressUnit : values) {
                        expressUnit = expressUnit.replaceAll("\\[", "").replaceAll("]", "");
                        subjectIds.add(expressUnit);
                    }
                }
            } catch (Exception e) {
                checkResult = Boolean.FALSE;
                logger.error(String.format("FormulaEngine.extractVariables error, express:%s", express), e);
            }
        }
        return new MutablePair<>(subjectIds, checkResult);
    }

    /**
     * 校验公式正确性，连续运算符，()组成等
     */
    private void validatorExpress(Object express, BeforeDoOperationEventArgs opEvent) {
        String expressStr = Optional.ofNullable(express).map(Objects::toString).orElse("");
        Pair<Set<Object>, Boolean> result = checkLegitimacyOfExpress(expressStr, opEvent);
        // 基础校验不通过
        if (!result.getRight()) {
            // Both placeholders are filled with "[]", naming the brackets in the message.
            String errMsg = String.format(ResManager.loadKDString(
                    "请检查表达式的正确性。可能出现的情况包括：连续的算术符号、“%1$s”不成对出现、“%2$s”中包含的内容为空。",
                    "SubjectFormulaEdit_02", "tmc-cff-formplugin"),
                    "[]", "[]");
            showWarnMsg(opEvent, errMsg);
            // When the display text is null or empty, the id expression is cleared too, so the two
            // fields stay aligned.
            if (EmptyUtil.isEmpty(express)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expression", "");
            }
            return;
        }

        // The cycle check only runs after syntax passes. The query below fetches the edited item's
        // name for the message; it assumes that item exists in the model.
        boolean circleCheck = checkCircleFormulaEdit(expressStr);
        // 基础校验通过，检查循环引用公式
        if (!circleCheck) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            DynamicObject tSubjectMem = QueryServiceHelper.queryOne("cff_member", "id,name", new QFilter[] {
                    new QFilter("bodysystem", "=", fsp.getCustomParam("model"))
                            .and("dimtype", "=", DimsionEnums.SUBJECT.getNumber())
                            .and("id", "=", fsp.getCustomParam("id")) });
            String errMsg = String.format(ResManager.loadKDString(
                    "循环公式校验不通过：所选预测项目的计算公式中包含当前“%1$s”预测项目。", "CFF-E-782580", "tmc-cff-formplugin"),
                    tSubjectMem.getString("name"));
            showWarnMsg(opEvent, errMsg);
            return;
        }

        // 根据编码反查预测项目id
        Set<Object> ids = new HashSet<>();
        // 从缓存的预测项目树中读取
        Object subjectJson = this.getModel().getValue("subjectcache");
        if (EmptyUtil.isNoEmpty(subjectJson)) {
            Map subjectJsonMap = SerializationUtils.fromJsonString(subjectJson.toString(), HashMap.class);
            // 预测项目编码映射：key-编码，value-id
            Set<Map.Entry<Object, String>> entries = subjectJsonMap.entrySet();
            Map<String, Object> reversedMap = new HashMap<>(entries.size());
            for (Map.Entry<Object, String> entry : entries) {
                Map node = (LinkedHashMap) subjectJsonMap.get(entry.getKey());
                if (EmptyUtil.isEmpty(node)) {
                    continue;
                }
                Map nodeData = (LinkedHashMap) node.get("data");
                if (EmptyUtil.isEmpty(nodeData)) {
                    continue;
                }
                Object subjectNumber = nodeData.get("number");
                if (EmptyUtil.isEmpty(subjectNumber)) {
                    continue;
                }
                reversedMap.put(subjectNumber.toString(), entry.getKey());
            }
            for (Object o : result.getLeft()) {
                Object id = reversedMap.get(o.toString());
                if (EmptyUtil.isNoEmpty(id)) {
                    ids.add(id);
                }
            }
        }
        // 获取预测项目集合
        Set<Object> lookupIds = initExpressDesc(ids, expressStr, "number");

        // 直接走传来的树形结构，就以id进行判断
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object treeNodeList = formShowParameter.getCustomParam("treenodelist");
        // Only in the passed-tree mode is every token checked against the known node ids and saved
        // to the page cache for afterDoOperation. An unknown token cancels the operation or, with
        // no event, overwrites the description fields, so the last such message is the one left
        // showing.
        if(EmptyUtil.isNoEmpty(treeNodeList)){
            Set<Object> computeNameList = new HashSet<>(result.getLeft().size());
            if (EmptyUtil.isNoEmpty(result.getLeft())) {
                computeNameList.addAll(result.getLeft());
            }
            this.getPageCache().put("computeNameList", SerializationUtils.toJsonString(computeNameList));
            for (Object o : computeNameList) {
                if (!lookupIds.contains(o.toString())) {
                    String errMsg = String.format(ResManager.loadKDString("当前设置的%s取值因子不存在，请删除。", "SubjectFormulaEdit_09", "tmc-cff-formplugin"), o);
                    Optional.ofNullable(opEvent).ifPresent(event -> event.setCancel(true));
                    showWarnMsg(opEvent, errMsg);
                }
            }
            return;
        }
    }

    /**
     * 检查当前正在编辑公式有没有循环引用
     */
    private boolean checkCircleFormulaEdit(String expressStr) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelId = fsp.getCustomParam("model");
        // The "id" parameter must be present; its string form is parsed as the Long id of the item
        // being edited.
        Long subjectId = Long.valueOf(fsp.getCustomParam("id").toString());
        // 当前账簿下所有预测项目
        DynamicObjectCollection datas = QueryServiceHelper.query("cff_member", "id,number,parent.id,ways,formulavalue", new QFilter[] {
                new QFilter("bodysystem", "=", modelId).and("dimtype", "=", DimsionEnums.SUBJECT.getNumber()) });
        List<DynamicObject> doSubjectList =
                datas.stream().collect(Collectors.toList());
        // 以缓存中的预测项目数据为准
        String cacheSubjectStr = (String) fsp.getCustomParam("cachesubject");
        if (cacheSubjectStr != null) {
            Map<Long,Object> cacheSubjectMap = (Map<Long,Object> )JSON.parse(cacheSubjectStr);
            List<DynamicObject> subjectList = new ArrayList<>();
            for (DynamicObject data : datas) {
                Object cachesubject = cacheSubjectMap.get(data.getLong("id"));
                if (cachesubject != null) {
                    Map<String,Object> subject = (Map<String,Object>)cachesubject;
                    data.set("parent.id",subject.get("parent.id"));
                    data.set("ways", subject.get("ways"));
                    data.set("formulavalue", subject.get("formulavalue"));
                }
                subjectList.add(data);
            }
            doSubjectList = subjectList;
        }
        // 展示公式中的预测项目编码换成id
        for (DynamicObject data : datas) {
            expressStr = expressStr.replace("[" + data.getString("number") + "]", "[" + data.getLong("id") + "]");
        }
        return getCircleFormulaIds(doSubjectList, subjectId, getFormulaValueIds(expressStr));
    }

    /**
     * @param datas     所有预测项目
     * @param subjectId 当前编辑的预测项目
     * @param ids       当前公式包含的预测项目，以及这些预测项目包含的其他预测项目id集合
     * @return boolean true-没有循环引用，false-有循环引用
     */
    private boolean getCircleFormulaIds(List<DynamicObject> datas, Long subjectId, Set<Long> ids) {
        // The set is a work list and is changed in place. Each call takes the first listed member
        // found in datas, removes it, and adds the ids in its formula. For a summary item it also
        // adds the direct children. It then returns false if the edited item has appeared, or
        // recurses. When no listed id matches a member, no cycle was found. For example, editing 1
        // with formula [2], where 2 has formula [3] and 3 is a summary item with child 1, returns
        // false.
        List<DynamicObject> tMemberList = datas.stream().filter(item -> ids.contains(item.getLong("id")))
                .collect(Collectors.toList());
        for (DynamicObject tMember : tMemberList) {
            ids.remove(tMember.getLong("id"));
            ids.addAll(getFormulaValueIds(tMember.getString("formulavalue")));
            if (WaysEnum.SUMMARY_ITEM.getValue().equals(tMember.getString("ways"))) {
                ids.addAll(datas.stream().filter(item -> item.getLong("parent.id") == tMember.getLong("id"))
                        .map(v -> v.getLong("id")).collect(Collectors.toList()));
            }
            if (ids.contains(subjectId)) {
                return false;
            } else {
                return getCircleFormulaIds(datas, subjectId, ids);
            }
        }
        return true;
    }

    /**
     * 从公式中获取预测项目id
     */
    private Set<Long> getFormulaValueIds(String express) {
        Set<Long> subjectIds = new HashSet<>(1);
        // The character class splits on the signs, brackets, commas and '|'. Only units that are
        // exactly digits in brackets count, so "[11]+[12]-5" and "MAX([11],[12])*2" give {11, 12}.
        // Empty input gives an empty set.
        String regex = "[\\+|\\-|\\*|/|\\(|\\)|,]";
        if (EmptyUtil.isEmpty(express)) {
            return subjectIds;
        }
        String[] expressUnits = express.split(regex);
        String isDigitalRegex = "^[0-9]*$";
        String isDoubleBracketRegex = "^(\\[)[0-9]+(\\])$";
        for (String expressUnit : expressUnits) {
            // 只取形如[数字]的单元
            if (!expressUnit.isEmpty()
                    && !expressUnit.matches(isDigitalRegex)
                    && expressUnit.matches(isDoubleBracketRegex)) {
                subjectIds.add(Long.valueOf(
                        Optional.ofNullable(expressUnit)
                                .map(o -> o.replaceAll("\\[|]", ""))
                                .orElseGet(() -> "")));
            }
        }
        return subjectIds;
    }

    private void showWarnMsg( BeforeDoOperationEventArgs opEvent,  String errMsg) {
        // With no operation running, the message replaces both description fields, which act as
        // the inline error display while editing. During an operation a tip is shown and the
        // operation is cancelled.
        if (opEvent == null) {
            this.getModel().setValue("expressiondesc", errMsg);
            this.getModel().setValue("expressiondesc_tag", errMsg);
        } else {
            this.getView().showTipNotification(errMsg);
            opEvent.setCancel(true);
        }
    }

    /**
     * 页面是否可编辑
     */
    private boolean pageEditable() {
        FormShowParameter fsp = getView().getFormShowParameter();
        Boolean editable = (Boolean) fsp.getCustomParam("editable");
        // A missing "editable" parameter means editable; only an explicit false locks the page.
        return Objects.isNull(editable) || editable;
    }

}

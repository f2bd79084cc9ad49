/*
 * Opens a modal tree selector for the members of one dimension within a model and routes the
 * user's choice back to a calling form plugin. Callers fill a MemberTreeCustomParam through its
 * fluent builder, then pass it to buildMemberTreeCustomF7, which turns it into a member filter, a
 * title and a TreeDataSelectedPluginParam serialized as JSON on the form's show parameters. The
 * title comes from getTitle, which may query the dimension record. An optional callback sees the
 * finished show parameters last, just before the form is shown.
 */
package kd.tmc.cff.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.cff.common.enums.TreeDataSelectedType;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DimMemberTreeUtils {

    /**
     * 根据选中的维度 获得标题
     *
     * @param modelId        体系
     * @param dimEnum        维度枚举
     * @param dimensionId    维度id
     */
    private static String getTitle(Long modelId, CffDimensionEnum dimEnum, Long dimensionId) {
        // These four dimensions take their title straight from the enum, without a query.
        if (dimEnum == CffDimensionEnum.ORG || dimEnum == CffDimensionEnum.CURRENCY || dimEnum == CffDimensionEnum.PERIOD || dimEnum == CffDimensionEnum.SUBJECT) {
            return dimEnum.getName();
        }
        String selectFields = String.join(",", "id", "name", "number");
        QFilter qFilter = new QFilter("bodysystem", "=", modelId);
        // A given dimension id picks that exact dimension record in the model; without one, the
        // dimension whose basedata equals the enum number is taken.
        if (EmptyUtil.isNoEmpty(dimensionId)) {
            qFilter.and("id", "=", dimensionId);
        } else {
            qFilter.and("basedata", "=", dimEnum.getNumber());
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cff_dimension", selectFields, new QFilter[]{qFilter});
        // No matching record falls back to the enum name, so a title is always returned.
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return dimEnum.getName();
        }
        return dynamicObject.getString("name");
    }

    /**
     * 构建树形F7
     *
     * @param memberTreeCustomParam
     */
    public static void buildMemberTreeCustomF7(MemberTreeCustomParam memberTreeCustomParam) {
        // dimensionEnum and plugin must be set, as both are dereferenced unconditionally below.
        CffDimensionEnum dimensionEnum = memberTreeCustomParam.getDimensionEnum();
        QFilter leftQFilter = new QFilter("bodysystem", "=", memberTreeCustomParam.getModelId());
        // Members are limited to the model, then either to one dimension record when dimensionId
        // is set, or to every member of the enum's dimension type.
        if (EmptyUtil.isNoEmpty(memberTreeCustomParam.dimensionId)) {
            leftQFilter.and("dimension", "=", memberTreeCustomParam.dimensionId);
        } else {
            leftQFilter.and(new QFilter("dimtype", "=", dimensionEnum.getNumber()));
        }
        // With filterDisable true, only members whose enable flag is '1' are offered.
        if (memberTreeCustomParam.filterDisable) {
            leftQFilter = leftQFilter.and("enable", "=", "1");
        }

        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
        // Both sides of the selector show the same entity, the one named by the enum's metadata.
        pluginData.setLeftTreeEntityName(dimensionEnum.getMetadata());
        pluginData.setRightTreeEntityName(dimensionEnum.getMetadata());

        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        // The left list holds the ids that may be picked and the right list the ids shown as
        // already chosen; both are passed through as given, null included.
        pluginData.setLeftEnablePkList(memberTreeCustomParam.getEnableSelectedIds());
        pluginData.setRightPkList(memberTreeCustomParam.getSelectedIds());

        pluginData.setLeftCascadeType(memberTreeCustomParam.getTreeDataSelectedCascadeType());
        pluginData.setTreeDataSelectedType(memberTreeCustomParam.getTreeDataSelectedType());
        pluginData.setTitle(getTitle(memberTreeCustomParam.modelId, dimensionEnum, memberTreeCustomParam.dimensionId));
        // Both trees build their hierarchy from the parent.id property of the member entity.
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getRightTreeProp().setParentIdPropName("parent.id");
        AbstractFormPlugin plugin = memberTreeCustomParam.getPlugin();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cff_treedataselect");
        showParameter.setAppId("cff");
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        // When the selector closes, the plugin's close callback receives the result tagged with
        // this key, so a plugin with several selectors can tell them apart.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, memberTreeCustomParam.getKey()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The parameter just stored is read back and parsed, and its left filter string is rebuilt
        // through QFilter deserialization and reserialization before being stored again.
        String jsonString = (String) showParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
        if (EmptyUtil.isNoEmpty(jsonString)) {
            TreeDataSelectedPluginParam customParam =
                    JSON.parseObject(jsonString, TreeDataSelectedPluginParam.class);
            QFilter qFilter = QFilter.fromSerializedString(customParam.getLeftTreeQFilterStr());
            customParam.setLeftTreeQFilterStr(qFilter.toSerializedString());
            showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(customParam));
        }

        // The callback runs after every setting above, so anything it changes on the show
        // parameters overrides them.
        Consumer<FormShowParameter> applyFunction = memberTreeCustomParam.getApplyFunction();
        if (Objects.nonNull(applyFunction)) {
            applyFunction.accept(showParameter);
        }

        plugin.getView().showForm(showParameter);
    }

    /**
     * 构建树形F7构造器
     */
    public static MemberTreeCustomParamBuilder memberTreeCustomParamBuilder() {
        return new MemberTreeCustomParamBuilder();
    }

    /**
     * Holds the selector inputs; it has only getters, so values are fixed at construction, and the
     * no-argument constructor leaves every field null or false.
     */
    public static class MemberTreeCustomParam {

        private CffDimensionEnum dimensionEnum;
        private Long dimensionId;
        private Long modelId;
        private AbstractFormPlugin plugin;
        private String key;
        private List<Object> selectedIds;
        //可多选时，可以选择的（树左侧）
        private List<Object> enableSelectedIds;
        private TreeDataSelectedCascadeType treeDataSelectedCascadeType;
        private TreeDataSelectedType treeDataSelectedType;
        private boolean filterDisable;
        private Consumer<FormShowParameter> applyFunction;

        public MemberTreeCustomParam() {
        }

        /**
         * Argument order differs from field order, with dimensionId and enableSelectedIds last;
         * build() in the builder must pass values in this same order.
         */
        public MemberTreeCustomParam(CffDimensionEnum dimensionEnum, Long modelId, AbstractFormPlugin plugin, String key, List<Object> selectedIds, TreeDataSelectedCascadeType treeDataSelectedCascadeType, TreeDataSelectedType treeDataSelectedType, boolean filterDisable, Consumer<FormShowParameter> applyFunction, Long dimensionId, List<Object> enableSelectedIds) {
            this.dimensionEnum = dimensionEnum;
            this.modelId = modelId;
            this.plugin = plugin;
            this.key = key;
            this.selectedIds = selectedIds;
            this.treeDataSelectedCascadeType = treeDataSelectedCascadeType;
            this.treeDataSelectedType = treeDataSelectedType;
            this.filterDisable = filterDisable;
            this.applyFunction = applyFunction;
            this.dimensionId = dimensionId;
            this.enableSelectedIds = enableSelectedIds;
        }

        public CffDimensionEnum getDimensionEnum() {
            return dimensionEnum;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public Long getModelId() {
            return modelId;
        }

        public AbstractFormPlugin getPlugin() {
            return plugin;
        }

        public String getKey() {
            return key;
        }

        public List<Object> getSelectedIds() {
            return selectedIds;
        }

        public List<Object> getEnableSelectedIds() {
            return enableSelectedIds;
        }

        public TreeDataSelectedCascadeType getTreeDataSelectedCascadeType() {
            return treeDataSelectedCascadeType;
        }

        public TreeDataSelectedType getTreeDataSelectedType() {
            return treeDataSelectedType;
        }

        public boolean isFilterDisable() {
            return filterDisable;
        }

        public Consumer<FormShowParameter> getApplyFunction() {
            return applyFunction;
        }
    }

    /**
     * Each setter stores one value and returns the builder, so calls chain in any order; unset
     * values reach the parameter as null, or false for filterDisable.
     */
    public static class MemberTreeCustomParamBuilder {

        private CffDimensionEnum dimensionEnum;
        //维度DataId
        private Long dimensionId;
        private Long modelId;
        private AbstractFormPlugin plugin;
        private String key;
        private List<Object> selectedIds;
        private List<Object> enableSelectedIds;
        private TreeDataSelectedCascadeType treeDataSelectedCascadeType;
        private TreeDataSelectedType treeDataSelectedType;
        private boolean filterDisable;
        private Consumer<FormShowParameter> applyFunction;

        public MemberTreeCustomParamBuilder dimensionEnum(CffDimensionEnum dimensionEnum) {
            this.dimensionEnum = dimensionEnum;
            return this;
        }

        public MemberTreeCustomParamBuilder dimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
            return this;
        }

        public MemberTreeCustomParamBuilder modelId(Long modelId) {
            this.modelId = modelId;
            return this;
        }

        public MemberTreeCustomParamBuilder plugin(AbstractFormPlugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public MemberTreeCustomParamBuilder key(String key) {
            this.key = key;
            return this;
        }

        public MemberTreeCustomParamBuilder selectedIds(List<Object> selectedIds) {
            this.selectedIds = selectedIds;
            return this;
        }


        public MemberTreeCustomParamBuilder enableSelectedIds(List<Object> enableSelectedIds) {
            this.enableSelectedIds = enableSelectedIds;
            return this;
        }

        public MemberTreeCustomParamBuilder treeDataSelectedCascadeType(TreeDataSelectedCascadeType treeDataSelectedCascadeType) {
            this.treeDataSelectedCascadeType = treeDataSelectedCascadeType;
            return this;
        }

        public MemberTreeCustomParamBuilder treeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
            this.treeDataSelectedType = treeDataSelectedType;
            return this;
        }

        public MemberTreeCustomParamBuilder filterDisable(boolean filterDisable) {
            this.filterDisable = filterDisable;
            return this;
        }

        public MemberTreeCustomParamBuilder applyFunction(Consumer<FormShowParameter> applyFunction) {
            this.applyFunction = applyFunction;
            return this;
        }

        public MemberTreeCustomParam build() {
            return new MemberTreeCustomParam(dimensionEnum, modelId, plugin, key, selectedIds, treeDataSelectedCascadeType, treeDataSelectedType, filterDisable, applyFunction, dimensionId, enableSelectedIds);
        }
    }
}

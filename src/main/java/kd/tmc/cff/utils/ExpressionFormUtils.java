/*
 * Supports an expression designer. One method serializes the field tree of a bill and its chosen
 * entries as JSON for the designer to offer. The other writes the condition returned on close into
 * two fields of a row: the raw JSON and a readable description.
 */
package kd.tmc.cff.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class ExpressionFormUtils {

    /**
     * 获取源单可使用字段
     *
     * @param formId
     * @param entryIds
     */
    public static String getSourceBillFieldNode(String formId, String... entryIds) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        BillTreeBuildParameter buildParameter = new BillTreeBuildParameter(entityType);
        // The bill's own key is added before the entry ids so head fields are offered alongside
        // entry fields; the primary key field is included too.
        buildParameter.getSelectedEntity().add(formId);
        Arrays.stream(entryIds).forEach(buildParameter.getSelectedEntity()::add);
        buildParameter.setIncludePKField(true);

        TreeNode tree = EntityParseHelper.buildBillTreeNodes(buildParameter);
        return SerializationUtils.toJsonString(tree);
    }

    /**
     * 处理表达式设计器关闭之后返回筛选在对应行或者父界面的逻辑处理
     *
     * @param evt
     * @param signCondiDesc
     * @param signCondiSave
     * @param row
     * @param plugin
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String signCondiDesc, String signCondiSave, int row, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        String condition = Optional.ofNullable(evt.getReturnData()).map(Objects::toString).orElseGet(() -> null);
        // When nothing is returned, the saved condition is left untouched and the description
        // field is only set to its own current value.
        if (StringUtils.isBlank(condition)) {
            model.setValue(signCondiDesc, model.getValue(signCondiDesc, row), row);
        } else {
            CRCondition filterObj = SerializationUtils.fromJsonString(condition, CRCondition.class);
            // A condition with no filter rows is handled the same way.
            if (CollectionUtils.isEmpty(filterObj.getFilterCondition().getFilterRow())) {
                model.setValue(signCondiDesc, model.getValue(signCondiDesc, row), row);
                return;
            }
            model.setValue(signCondiSave, condition, row);
            String desp = "";
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
            }
            // The description is capped at 1024 characters, so a 1500-character expression keeps
            // its first 1024.
            if (desp.length() > 1024) {
                desp = desp.substring(0, 1024);
            }
            model.setValue(signCondiDesc, desp, row);
        }
    }

}

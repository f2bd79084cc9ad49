/*
 * Stand-in for the host designer's field tree of a bill: under a root named after the bill, one
 * node per field with a caption of the selected entities (an entry's field as "entry.field"), the primary key
 * first when asked.
 */
package kd.bos.designer.botp;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        if (parameter.isIncludePKField()) {
            root.addChild(new TreeNode(root.getId(), "id", "id"));
        }
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            if (!parameter.getSelectedEntity().contains(entity.getKey())) {
                continue;
            }
            String prefix = entity.getValue() == type ? "" : entity.getKey() + ".";
            for (IDataEntityProperty field : entity.getValue().getFields().values()) {
                if (field.getDisplayName() != null) {
                    root.addChild(new TreeNode(root.getId(), prefix + field.getName(), field.getDisplayName().getLocaleValue()));
                }
            }
        }
        return root;
    }
}

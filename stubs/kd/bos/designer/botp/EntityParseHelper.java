/*
 * Stand-in for the host designer's parsing of an entity into a field tree, from the metadata: the
 * root is the bill; its fields (and primary key, if asked) are its children, each selected entry
 * is a child node holding its fields, keyed "entry.field". Fields without a caption are left out.
 */
package kd.bos.designer.botp;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType bill = parameter.getEntityType();
        TreeNode root = new TreeNode("", bill.getName(), bill.getDisplayName().getLocaleValue());
        Map<String, EntityType> entities = bill.getAllEntities();
        for (String key : parameter.getSelectedEntity()) {
            EntityType entity = entities.get(key);
            if (entity == null) {
                continue;
            }
            TreeNode parent = root;
            String prefix = "";
            if (entity != bill) {
                parent = new TreeNode(root.getId(), key, entity.getDisplayName().getLocaleValue());
                root.addChild(parent);
                prefix = key + ".";
            }
            if (parameter.isIncludePKField()) {
                parent.addChild(new TreeNode(parent.getId(), prefix + "id", prefix + "id"));
            }
            for (IDataEntityProperty field : entity.getFields().values()) {
                if (field.getDisplayName() != null) {
                    parent.addChild(new TreeNode(parent.getId(), prefix + field.getName(), field.getDisplayName().getLocaleValue()));
                }
            }
        }
        return root;
    }
}

/*
 * Stand-in for the shared treasury library's field trees of an entity: one node per header field,
 * its caption as text (a base-data field with its referenced record's number and name below it), the entries' fields
 * too when asked, else the entries are the fields left out; and the tree of such nodes.
 */
package kd.tmc.fbp.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {

    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        for (Map.Entry<String, EntityType> entity : option.getEntityType().getAllEntities().entrySet()) {
            boolean head = entity.getValue() == option.getEntityType();
            if (!head && !option.isReadEntryEntity()) {
                result.getNonFields().add(entity.getKey());
                continue;
            }
            for (IDataEntityProperty field : entity.getValue().getFields().values()) {
                String key = head ? field.getName() : entity.getKey() + "." + field.getName();
                TreeNode node = new TreeNode("", key, field.getDisplayName() == null ? null : field.getDisplayName().getLocaleValue());
                if (field instanceof BasedataProp) {
                    node.addChild(new TreeNode(key, key + ".number", "number"));
                    node.addChild(new TreeNode(key, key + ".name", "name"));
                }
                result.getNodes().add(node);
            }
        }
        return result;
    }

    /** The nodes under one root. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        TreeNode root = new TreeNode("", "root", "");
        for (TreeNode node : nodes) {
            node.setParentid(root.getId());
            root.addChild(node);
        }
        return root;
    }
}

/*
 * Stand-in for the shared treasury library's field trees of an entity, read from the metadata
 * through the host's field tree (kd.bos.designer.botp.EntityParseHelper); a base-data field has
 * its referenced record's number and name below it.
 */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {

    /** The bill's node, its fields and (when asked) its entries and their fields, flat; entries not read are non-fields. */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        MainEntityType bill = option.getEntityType();
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(bill);
        parameter.getSelectedEntity().add(bill.getName());
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        for (Map.Entry<String, EntityType> entity : bill.getAllEntities().entrySet()) {
            if (entity.getValue() != bill && option.isReadEntryEntity()) {
                parameter.getSelectedEntity().add(entity.getKey());
            } else if (entity.getValue() != bill) {
                result.getNonFields().add(entity.getKey());
                for (IDataEntityProperty field : entity.getValue().getFields().values()) {
                    result.getNonFields().add(entity.getKey() + "." + field.getName());
                }
            }
        }
        flatten(EntityParseHelper.buildBillTreeNodes(parameter), bill, result.getNodes());
        return result;
    }

    private static void flatten(TreeNode node, MainEntityType bill, List<TreeNode> nodes) {
        nodes.add(node);
        String[] key = node.getId().split("\\.", 2);
        EntityType entity = key.length == 1 ? bill : bill.getAllEntities().get(key[0]);
        if (entity != null && entity.getProperty(key[key.length - 1]) instanceof BasedataProp) {
            nodes.add(new TreeNode(node.getId(), node.getId() + ".number", "number"));
            nodes.add(new TreeNode(node.getId(), node.getId() + ".name", "name"));
        }
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            flatten(child, bill, nodes);
        }
        node.setChildren(null);
    }

    /** Joins flat nodes into their tree by parent id; the node without a parent is the root. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>();
        nodes.forEach(node -> byId.put(node.getId(), node));
        TreeNode root = null;
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.getParentid());
            if (parent == null || parent == node) {
                root = root == null ? node : root;
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }
}

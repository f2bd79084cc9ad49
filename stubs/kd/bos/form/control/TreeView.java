/*
 * Stand-in for the host platform's tree control: keeps the nodes plugins add and shows them as
 * text ("(grey)" after a node given a colour), and tells the click listeners when the user clicks
 * a node, which then has the focus.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void setRootVisible(boolean visible) {
        record("rootVisible", visible);
    }

    public void deleteAllNodes() {
        roots.clear();
        record("nodes", "");
    }

    /** The host redraws a node already shown; a node not shown yet is left to addNode. */
    public void updateNode(TreeNode node) {
        record("nodes", show(roots));
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        record("nodes", show(roots));
    }

    public void expand(String nodeId) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks the node with this id or text. */
    public void clickNode(String idOrText) {
        TreeNode node = null;
        for (int i = 0; node == null && i < roots.size(); i++) {
            node = find(roots.get(i), idOrText);
        }
        if (node == null) {
            throw new IllegalArgumentException(getKey() + " has no node " + idOrText);
        }
        treeState.focusNode.clear();
        treeState.focusNode.put("id", node.getId());
        treeState.focusNode.put("parentid", node.getParentid());
        treeState.focusNode.put("text", node.getText());
        TreeNodeEvent event = new TreeNodeEvent(this, node.getParentid(), node.getId());
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    private static TreeNode find(TreeNode node, String idOrText) {
        if (idOrText.equals(node.getId()) || idOrText.equals(node.getText())) {
            return node;
        }
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            TreeNode found = find(child, idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String show(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        for (TreeNode node : nodes) {
            String children = node.getChildren() == null || node.getChildren().isEmpty() ? "" : " [" + show(node.getChildren()) + "]";
            texts.add(node.getText() + (node.getColor() == null ? "" : " (grey)") + children);
        }
        return String.join(", ", texts);
    }

    /** What the user has done in the tree: the node with the focus (id, parentid, text). */
    public static class TreeState {

        private final Map<String, Object> focusNode = new HashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}

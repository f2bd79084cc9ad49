/*
 * Stand-in for the host platform's listener asked for the children of a tree node opened lazily.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}

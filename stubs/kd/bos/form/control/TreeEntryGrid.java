/*
 * Stand-in for the host platform's tree entry grid (an entry whose rows have a parent row, pid):
 * it records whether the tree is collapsed.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}

/*
 * Stand-in for the host platform's tree entry grid: it records whether its rows are collapsed.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends Control {

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}

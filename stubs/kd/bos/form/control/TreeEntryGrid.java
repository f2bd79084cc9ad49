/*
 * Stand-in for the host platform's tree entry grid: an entry grid that records whether its rows
 * are collapsed.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {

    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}

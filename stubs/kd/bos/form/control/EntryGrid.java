/*
 * Stand-in for the host platform's entry grid control: the rows the user has selected in it.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows of the grid by index. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}

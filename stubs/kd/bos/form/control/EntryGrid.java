/*
 * Stand-in for the host platform's entry grid: the rows of an entry on a page. The selected rows
 * are those the user selected; until he selects any, the entry's current row (the row the user
 * last worked in). It records which fields must be filled.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {

    private final IFormView view;
    private int[] selectRows;

    public EntryGrid(String key, IFormView view) {
        super(key);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        record("mustInput:" + fieldKey, mustInput);
    }

    public int[] getSelectRows() {
        if (selectRows != null) {
            return selectRows.clone();
        }
        int row = view.getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[] {row};
    }

    /** The user selects rows of the grid by index. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}

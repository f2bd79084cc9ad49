/*
 * Stand-in for the host platform's entry grid: the rows of an entry on a page, its columns the
 * entry's field controls. The selected rows are those the user selected; until he selects any, the
 * entry's current row (the row the user last worked in). It records which fields must be filled and
 * what plugins set on its columns, and calls the cell-click listeners when the user clicks a cell.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Container {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows;

    public EntryGrid(String key, IFormView view) {
        super(key);
        setView(view);
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        record("mustInput:" + fieldKey, mustInput);
    }

    public int[] getSelectRows() {
        if (selectRows != null) {
            return selectRows.clone();
        }
        int row = getView().getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[] {row};
    }

    /** The user selects rows of the grid by index. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user clicks the cell of a field in a row, which selects the row. */
    public void fireCellClick(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, fieldKey));
        }
    }

    /** The column controls. */
    public List<Control> getControls() {
        return getItems();
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        record(fieldKey + "." + property, value);
    }
}

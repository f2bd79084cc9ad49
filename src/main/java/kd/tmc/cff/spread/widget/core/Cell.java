package kd.tmc.cff.spread.widget.core;

import java.util.Map;

/**
 * A cell of a sheet: zero-based row and column, its value, and, for the first cell of a merged
 * area, the number of rows and columns the area spans (0 when the cell is not merged). The style
 * info, when set, is passed to the spread control as it is.
 */
public class Cell {

    private final int row;

    private final int col;

    private final Object value;

    private int rowSpan;

    private int colSpan;

    private Map<String, Object> styleInfo;

    public Cell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Map<String, Object> getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(Map<String, Object> styleInfo) {
        this.styleInfo = styleInfo;
    }
}

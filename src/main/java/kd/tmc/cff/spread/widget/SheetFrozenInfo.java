package kd.tmc.cff.spread.widget;

/**
 * The frozen panes of a sheet: the number of rows at the top (row) and of columns at the left
 * (col) that stay in view while the rest scrolls, the numbers at the bottom and right (trailingRow,
 * trailingCol), and the colour of the frozen line (flc).
 */
public class SheetFrozenInfo {

    private final int row;

    private final int trailingRow;

    private final int col;

    private final int trailingCol;

    private String flc;

    public SheetFrozenInfo(int row, int trailingRow, int col, int trailingCol) {
        this.row = row;
        this.trailingRow = trailingRow;
        this.col = col;
        this.trailingCol = trailingCol;
    }

    public int getRow() {
        return row;
    }

    public int getTrailingRow() {
        return trailingRow;
    }

    public int getCol() {
        return col;
    }

    public int getTrailingCol() {
        return trailingCol;
    }

    public String getFlc() {
        return flc;
    }

    public void setFlc(String flc) {
        this.flc = flc;
    }
}

package kd.tmc.cff.spread.widget;

/**
 * The cells the user has selected in the spread: zero-based, first and last row and column
 * included.
 */
public class SpreadSelector {

    private final int startRow;

    private final int startCol;

    private final int endRow;

    private final int endCol;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }
}

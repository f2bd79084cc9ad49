package kd.tmc.cff.spread.utils;

/**
 * Sheet coordinates in the A1 notation that the spread control takes.
 */
public class ExcelUtils {

    /**
     * The range that starts at the cell (col, row), zero-based, and reaches rowOffset rows further
     * down and colOffset columns further right: (1, 2, 1, 2) is "B3:D4". An offset below zero
     * counts as zero, so (1, 2, -1, -1) is the single cell "B3".
     */
    public static String converCoord(int col, int row, int rowOffset, int colOffset) {
        String start = columnName(col) + (row + 1);
        if (rowOffset <= 0 && colOffset <= 0) {
            return start;
        }
        return start + ":" + columnName(col + Math.max(colOffset, 0)) + (row + Math.max(rowOffset, 0) + 1);
    }

    /** The letters of a zero-based column: 0 is A, 25 is Z, 26 is AA. */
    private static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        for (int rest = col + 1; rest > 0; rest = (rest - 1) / 26) {
            name.insert(0, (char) ('A' + (rest - 1) % 26));
        }
        return name.toString();
    }
}

package kd.tmc.cff.spread.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;

/**
 * Sheet coordinates in the A1 notation that the spread control takes, and a book written as an
 * Excel workbook.
 */
public class ExcelUtils {

    /** Writes the book's sheet as an .xlsx workbook: its values (numbers as numbers) and merged areas. */
    public static void writeXlsx(Book book, OutputStream out) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Sheet1");
            for (Cell cell : book.getSheet().getCellList()) {
                XSSFRow row = sheet.getRow(cell.getRow()) != null ? sheet.getRow(cell.getRow()) : sheet.createRow(cell.getRow());
                if (cell.getValue() instanceof Number) {
                    row.createCell(cell.getCol()).setCellValue(((Number) cell.getValue()).doubleValue());
                } else if (cell.getValue() != null) {
                    row.createCell(cell.getCol()).setCellValue(cell.getValue().toString());
                }
                if (cell.getRowSpan() > 1 || cell.getColSpan() > 1) {
                    sheet.addMergedRegion(new CellRangeAddress(cell.getRow(), cell.getRow() + Math.max(cell.getRowSpan(), 1) - 1,
                            cell.getCol(), cell.getCol() + Math.max(cell.getColSpan(), 1) - 1));
                }
            }
            workbook.write(out);
        }
    }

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

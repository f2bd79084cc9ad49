package kd.tmc.cff.spread.command;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.spread.SpreadControl;
import kd.tmc.cff.spread.widget.CellArea;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;
import kd.tmc.cff.spread.widget.SheetFrozenInfo;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Col;
import kd.tmc.cff.spread.widget.core.Row;
import kd.tmc.cff.spread.widget.style.AreasStyle;

/**
 * Sends commands to the spread control of a page. Each command is one call of the control with
 * the command's name (the name of the method here) and its arguments as JSON, in the order the
 * page gives them. Rows and columns are zero-based; areas are in A1 notation.
 */
public class SpreadCommandInvoker {

    private final IFormView view;

    private final String spreadKey;

    public SpreadCommandInvoker(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    /** Deletes rows and columns; the following ones move up and left. */
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        invoke("deleteRowCol", args("rows", rows, "cols", cols));
    }

    /** Adds empty rows at the bottom and empty columns at the right. */
    public void appendRowCols(int rowCount, int colCount) {
        invoke("appendRowCols", args("rowCount", rowCount, "colCount", colCount));
    }

    /** Writes the value of each cell. */
    public void updateCellValue2(List<Cell> cells) {
        invoke("updateCellValue2", args("cells", cells));
    }

    /** Merges each area into its first cell. */
    public void setSpan(List<CellArea> areas) {
        invoke("setSpan", args("areas", areas));
    }

    public void setCellStyle(List<AreasStyle> styles) {
        invoke("setCellStyle", args("styles", styles));
    }

    public void setColsAutoFit(List<Col> cols) {
        invoke("setColsAutoFit", args("cols", cols.stream().map(Col::getIndex).collect(Collectors.toList())));
    }

    public void setRowsAutoFit(List<Row> rows) {
        invoke("setRowsAutoFit", args("rows", indexes(rows)));
    }

    public void setRowsHeight(List<Row> rows, int height) {
        invoke("setRowsHeight", args("rows", indexes(rows), "height", height));
    }

    public void setRowsVisible(List<Integer> rows, boolean visible) {
        invoke("setRowsVisible", args("rows", rows, "visible", visible));
    }

    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        invoke("setColumnsVisible", args("cols", cols, "visible", visible));
    }

    /** Puts count rows from row into one more outline group, so they fold away together. */
    public void groupRows(int row, int count) {
        invoke("groupRows", args("row", row, "count", count));
    }

    public void setToolbarItems(List<ContextMenuItemsEnum> items) {
        invoke("setToolbarItems", args("items", menuItems(items)));
    }

    public void setContextMenuItems(List<ContextMenuItemsEnum> items) {
        invoke("setContextMenuItems", args("items", menuItems(items)));
    }

    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        invoke("frozenSheet", frozenInfo);
    }

    /** Makes the named sheets read-only. */
    public void lockSheets(List<String> sheetNames) {
        invoke("lockSheets", args("sheets", sheetNames));
    }

    public void print() {
        invoke("print", args());
    }

    private void invoke(String method, Object args) {
        SpreadControl spread = view.getControl(spreadKey);
        spread.invoke(method, JSON.toJSONString(args));
    }

    private static JSONObject args(Object... namesAndValues) {
        JSONObject args = new JSONObject(true);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return args;
    }

    private static List<Integer> indexes(List<Row> rows) {
        return rows.stream().map(Row::getIndex).collect(Collectors.toList());
    }

    private static List<JSONObject> menuItems(List<ContextMenuItemsEnum> items) {
        return items.stream().map(item -> args("key", item.getCode(), "text", item.getName())).collect(Collectors.toList());
    }
}

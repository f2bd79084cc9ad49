/*
 * Stand-in for the host platform's spread (spreadsheet) control, one sheet named Sheet1. It takes
 * the commands a page sends (a command name and its arguments as JSON; rows and columns
 * zero-based, areas in A1 notation) and keeps what they make of the sheet: the cells' values,
 * spans, hidden rows and columns, row outline levels; it records the frozen panes,
 * locked sheets, toolbar and context-menu items and print requests as settings. Cell styles, row
 * heights and column widths are not kept. The user's selection and context-menu clicks reach the spread
 * listeners with the selection (row, col, rowCount, colCount).
 */
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.control.Control;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.form.spread.event.SpreadListener;

public class SpreadControl extends Control {

    private final List<SpreadRow> rows = new ArrayList<>();
    private final List<Boolean> hiddenCols = new ArrayList<>();
    private final List<SpreadListener> listeners = new ArrayList<>();
    private Map<String, Object> selection = selection(new int[] {0, 0, 1, 1});

    public SpreadControl(String key) {
        super(key);
    }

    public void addSpreadListener(SpreadListener listener) {
        listeners.add(listener);
    }

    /** Applies one command of a page. */
    public void invoke(String method, String json) {
        JSONObject args = JSON.parseObject(json, Feature.OrderedField);
        switch (method) {
            case "deleteRowCol":
                for (int row : descending(args.getJSONArray("rows"))) {
                    rows.remove(row);
                }
                for (int col : descending(args.getJSONArray("cols"))) {
                    hiddenCols.remove(col);
                    rows.forEach(row -> row.cells.remove(col));
                }
                return;
            case "appendRowCols":
                for (int i = 0; i < args.getIntValue("colCount"); i++) {
                    hiddenCols.add(false);
                    rows.forEach(row -> row.cells.add(new SpreadCell()));
                }
                for (int i = 0; i < args.getIntValue("rowCount"); i++) {
                    rows.add(new SpreadRow(hiddenCols.size()));
                }
                return;
            case "updateCellValue2":
                for (JSONObject cell : args.getJSONArray("cells").toJavaList(JSONObject.class)) {
                    getCell(cell.getIntValue("row"), cell.getIntValue("col")).value = cell.get("value");
                }
                return;
            case "setSpan":
                for (JSONObject area : args.getJSONArray("areas").toJavaList(JSONObject.class)) {
                    int[] span = area(area.getString("range"));
                    for (SpreadCell cell : cells(span)) {
                        cell.covered = true;
                    }
                    SpreadCell anchor = getCell(span[0], span[1]);
                    anchor.covered = false;
                    anchor.rowSpan = span[2];
                    anchor.colSpan = span[3];
                }
                return;
            case "setCellStyle":
            case "setColsAutoFit":
            case "setRowsAutoFit":
            case "setRowsHeight":
                return;
            case "setRowsVisible":
                for (int row : args.getJSONArray("rows").toJavaList(Integer.class)) {
                    rows.get(row).hidden = !args.getBooleanValue("visible");
                }
                return;
            case "setColumnsVisible":
                for (int col : args.getJSONArray("cols").toJavaList(Integer.class)) {
                    hiddenCols.set(col, !args.getBooleanValue("visible"));
                }
                return;
            case "groupRows":
                for (int row = args.getIntValue("row"); row < args.getIntValue("row") + args.getIntValue("count"); row++) {
                    rows.get(row).level++;
                }
                return;
            case "setToolbarItems":
            case "setContextMenuItems":
                Map<String, String> items = new LinkedHashMap<>();
                for (JSONObject item : args.getJSONArray("items").toJavaList(JSONObject.class)) {
                    items.put(item.getString("key"), item.getString("text"));
                }
                record("setToolbarItems".equals(method) ? "toolbar" : "contextMenu", items);
                return;
            case "frozenSheet":
                record("frozen", args);
                return;
            case "lockSheets":
                record("locked", args.get("sheets"));
                return;
            case "print":
                record("print", "sent to the printer");
                return;
            default:
                throw new IllegalArgumentException("the spread control has no command " + method);
        }
    }

    /** The user selects an area, e.g. "B3:C4". */
    public void select(String range) {
        selection = selection(area(range));
        for (SpreadListener listener : new ArrayList<>(listeners)) {
            listener.select(new SpreadEvent(this, new LinkedHashMap<>(selection)));
        }
    }

    /** The user clicks an item of the context menu, by its key, on the selection. */
    public void clickMenuItem(String item) {
        Object menu = getSettings().get("contextMenu");
        if (!(menu instanceof Map) || !((Map<?, ?>) menu).containsKey(item)) {
            throw new IllegalArgumentException("the context menu of " + getKey() + " has no item " + item);
        }
        Map<String, Object> args = new LinkedHashMap<>(selection);
        args.put("item", item);
        for (SpreadListener listener : new ArrayList<>(listeners)) {
            listener.contextMenuClick(new SpreadEvent(this, args));
        }
    }

    public List<SpreadRow> getRows() {
        return rows;
    }

    public boolean isColHidden(int col) {
        return hiddenCols.get(col);
    }

    public int getColCount() {
        return hiddenCols.size();
    }

    public SpreadCell getCell(int row, int col) {
        return rows.get(row).cells.get(col);
    }

    private List<SpreadCell> cells(int[] area) {
        List<SpreadCell> cells = new ArrayList<>();
        for (int row = area[0]; row < area[0] + area[2]; row++) {
            for (int col = area[1]; col < area[1] + area[3]; col++) {
                cells.add(getCell(row, col));
            }
        }
        return cells;
    }

    private static List<Integer> descending(JSONArray indexes) {
        List<Integer> sorted = indexes.toJavaList(Integer.class);
        sorted.sort(Collections.reverseOrder());
        return sorted;
    }

    private static Map<String, Object> selection(int[] area) {
        Map<String, Object> selection = new LinkedHashMap<>();
        selection.put("row", area[0]);
        selection.put("col", area[1]);
        selection.put("rowCount", area[2]);
        selection.put("colCount", area[3]);
        return selection;
    }

    /** Row, column, row count and column count of an A1 area such as "B3:D4" or "B3". */
    private static int[] area(String range) {
        String[] ends = range.toUpperCase().split(":");
        int[] from = cellRef(ends[0]);
        int[] to = cellRef(ends[ends.length - 1]);
        return new int[] {from[0], from[1], to[0] - from[0] + 1, to[1] - from[1] + 1};
    }

    /** The letters of a column in A1 notation: A for 0, AA for 26. */
    public static String columnName(int col) {
        return (col >= 26 ? columnName(col / 26 - 1) : "") + (char) ('A' + col % 26);
    }

    private static int[] cellRef(String ref) {
        int col = 0;
        int i = 0;
        for (; Character.isLetter(ref.charAt(i)); i++) {
            col = col * 26 + ref.charAt(i) - 'A' + 1;
        }
        return new int[] {Integer.parseInt(ref.substring(i)) - 1, col - 1};
    }

    /** A row of the sheet. */
    public static class SpreadRow {

        private final List<SpreadCell> cells = new ArrayList<>();
        private boolean hidden;
        private int level;

        SpreadRow(int colCount) {
            for (int i = 0; i < colCount; i++) {
                cells.add(new SpreadCell());
            }
        }

        public boolean isHidden() {
            return hidden;
        }

        public int getLevel() {
            return level;
        }
    }

    /** A cell of the sheet; a covered cell lies in another cell's span. */
    public static class SpreadCell {

        private Object value;
        private int rowSpan = 1;
        private int colSpan = 1;
        private boolean covered;

        public Object getValue() {
            return value;
        }

        public int getRowSpan() {
            return rowSpan;
        }

        public int getColSpan() {
            return colSpan;
        }

        public boolean isCovered() {
            return covered;
        }
    }
}

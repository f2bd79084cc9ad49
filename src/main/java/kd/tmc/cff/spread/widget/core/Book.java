package kd.tmc.cff.spread.widget.core;

/**
 * A report as the spread shows it: one sheet, named Sheet1 in the spread control.
 */
public class Book {

    private final Sheet sheet = new Sheet();

    public Sheet getSheet() {
        return sheet;
    }
}

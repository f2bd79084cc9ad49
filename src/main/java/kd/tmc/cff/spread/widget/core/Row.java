package kd.tmc.cff.spread.widget.core;

/**
 * A row of a sheet, zero-based, with its outline level: 0 for a row outside any group, n for a
 * row that n nested groups fold away (rows of one level that follow each other form one group).
 */
public class Row {

    private final int index;

    private int level;

    public Row(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

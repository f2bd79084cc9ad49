package kd.tmc.cff.spread.widget.core;

/**
 * A column of a sheet, zero-based.
 */
public class Col {

    private final int index;

    public Col(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

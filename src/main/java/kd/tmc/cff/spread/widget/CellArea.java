package kd.tmc.cff.spread.widget;

/**
 * An area of the sheet in A1 notation, such as "B3:D4" or the single cell "B3" (see
 * ExcelUtils.converCoord).
 */
public class CellArea {

    private final String range;

    public CellArea(String range) {
        this.range = range;
    }

    public String getRange() {
        return range;
    }
}

package kd.tmc.cff.spread.widget.style;

import java.util.List;
import java.util.Map;

import kd.tmc.cff.spread.widget.CellArea;

/**
 * A style (the cell's style info, passed to the spread control as it is) applied to every cell of
 * its areas.
 */
public class AreasStyle {

    private List<CellArea> range;

    private Map<String, Object> style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public Map<String, Object> getStyle() {
        return style;
    }

    public void setStyle(Map<String, Object> style) {
        this.style = style;
    }
}

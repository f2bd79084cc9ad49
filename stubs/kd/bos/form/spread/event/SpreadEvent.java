/*
 * Stand-in for the host platform's spread control event: what the user did in the spread, with
 * the control's arguments (the selection: row, col, rowCount, colCount; the clicked menu item).
 */
package kd.bos.form.spread.event;

import java.util.EventObject;
import java.util.Map;

public class SpreadEvent extends EventObject {

    private final Map<String, Object> args;

    public SpreadEvent(Object source, Map<String, Object> args) {
        super(source);
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}

/*
 * Stand-in for the host platform's base-data field control: before its lookup (F7) list opens,
 * the listeners that plugins added may change the list's parameters or cancel it; after a pick
 * the after-select listeners hear it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    /** Whether picking several rows fills several entry rows. */
    public void setF7BatchFill(boolean batchFill) {
        record("f7BatchFill", batchFill);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void fireAfterF7Select(AfterF7SelectEvent event) {
        for (AfterF7SelectListener listener : afterF7SelectListeners) {
            listener.afterF7Select(event);
        }
    }
}

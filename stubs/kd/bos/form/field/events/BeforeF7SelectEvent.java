/*
 * Stand-in for the host platform's event before a lookup (F7) list opens: the field control, the
 * list's parameters, the field; a listener may cancel it.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private final transient FormShowParameter formShowParameter;
    private final transient IDataEntityProperty property;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, IDataEntityProperty property) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.property = property;
    }

    /** The base-data field whose lookup opens. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

/*
 * Stand-in for the host platform's field control; it records the caption plugins set and
 * whether it must be filled.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }

    public void setCaption(LocaleString caption) {
        record("caption", caption.getLocaleValue());
    }

    public void setDisplayName(LocaleString displayName) {
        record("displayName", displayName.getLocaleValue());
    }
}

/*
 * Stand-in for the host platform's combo (drop-down) field control: it records the items that
 * plugins give it.
 */
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        record("comboItems", items);
    }
}

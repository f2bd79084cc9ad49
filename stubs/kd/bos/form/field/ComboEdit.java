/*
 * Stand-in for the host platform's combo (drop-down) field control: records the items plugins give it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : comboItems) {
            values.add(item.getValue());
        }
        record("comboItems", values);
    }
}

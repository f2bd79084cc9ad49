/*
 * Stand-in for the host platform's combo (drop-down) field control; it records the items plugins
 * give it, as caption(value), a disabled one marked.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        List<String> items = new ArrayList<>();
        for (ComboItem item : comboItems) {
            items.add(item.getCaption() + "(" + item.getValue() + (item.isDisable() ? ", disabled" : "") + ")");
        }
        record("comboItems", items);
    }
}

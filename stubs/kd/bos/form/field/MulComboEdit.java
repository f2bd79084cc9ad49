/*
 * Stand-in for the host platform's multi-select combo field control; its value is the chosen
 * item values joined by commas.
 */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {

    public MulComboEdit(String key) {
        super(key);
    }
}

/*
 * Stand-in for the host platform's multi-select base-data field control: a base-data field control
 * whose lookup (F7) picks several records.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key) {
        super(key);
    }
}

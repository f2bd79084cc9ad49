/*
 * Stand-in for the host platform's organization field control.
 */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    public OrgEdit(String key) {
        super(key);
    }
}

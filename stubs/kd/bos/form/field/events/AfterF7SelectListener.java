/*
 * Stand-in for the host platform's listener of picks in a field's lookup (F7).
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}

/*
 * Stand-in for the host platform's listener of tab switches.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}

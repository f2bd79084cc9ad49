/*
 * Stand-in for the host platform's listener of a spread control's user events.
 */
package kd.bos.form.spread.event;

public interface SpreadListener {

    void select(SpreadEvent e);

    void contextMenuClick(SpreadEvent e);
}

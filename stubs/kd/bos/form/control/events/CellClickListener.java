/*
 * Stand-in for the host platform's listener of clicks in the cells of an entry grid.
 */
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}

/*
 * Stand-in for the host platform's list control: the filters of its filter container, its search
 * box and its query scheme, and the row clicked last.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final FilterParameter filterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private ListSelectedRow currentSelectedRowInfo;

    public BillList(String key) {
        super(key);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** The row the user last clicked in. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }
}

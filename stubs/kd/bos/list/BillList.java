/*
 * Stand-in for the host platform's list control: the filters of its filter container, its search
 * box and its query scheme.
 */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final FilterParameter filterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();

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
}

/*
 * Stand-in for the host platform's list control: the filters of its filter container, its search
 * box and its query scheme, and the row clicked last. A list placed on a form ("billlist:<entity>"
 * in the form's controls) shows the stored records of its entity under its filter; the user picks
 * rows in it, and a plugin may select rows too.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final FilterParameter filterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private String entityName;
    private QFilter filter;
    private ListSelectedRow currentSelectedRowInfo;

    public BillList(String key) {
        super(key);
    }

    public BillList(String key, String entityName) {
        super(key);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The records the list shows. */
    public List<DynamicObject> getRows() {
        return MemoryStore.query(entityName, filter);
    }

    /** The user picks rows by their index in the list. */
    public void pick(int... indexes) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int index : indexes) {
            picked.add(new ListSelectedRow(getRows().get(index).getPkValue()));
        }
        selectedRows = picked;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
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

    /** The rows the user has picked (of a list on a form: those it shows, with their bill numbers). */
    public ListSelectedRowCollection getSelectedRows() {
        if (entityName == null) {
            return selectedRows;
        }
        List<Object> keys = new ArrayList<>();
        selectedRows.forEach(row -> keys.add(MemoryStore.key(row.getPrimaryKeyValue())));
        ListSelectedRowCollection shown = new ListSelectedRowCollection();
        for (DynamicObject row : getRows()) {
            if (keys.contains(row.getPkValue())) {
                ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
                selected.setBillNo(row.getString("billno"));
                shown.add(selected);
            }
        }
        return shown;
    }

    /** The row the user last clicked in. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }
}

/*
 * Part of the host platform stand-in: an open list page (also the lookup (F7) list of a base-data
 * field). Its plugins choose its columns and change its query conditions; the rows come from the
 * in-memory store. Picking rows hands them to the opener, and a lookup list then closes.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormConfig;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    private final List<ListColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, FormConfig.get(parameter.getBillFormId()), true);
    }

    @Override
    protected void open() {
        startPlugins(new EventObject(this));
        for (String field : config.getListColumns()) {
            columns.add(new ListColumn(field));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        }
        refresh();
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key) : super.createControl(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    /** Runs the list query: the list's own filters, what the plugins set, what the opener handed in. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterParameter own : new FilterParameter[] {getBillList().getFilterParameter(),
                getBillList().getClientQueryFilterParameter(), getBillList().getQueryFilterParameter()}) {
            filters.addAll(own.getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(getBillList(), filters);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        List<QFilter> all = event.getAllQFilters();
        FilterParameter handedIn = ((ListShowParameter) parameter).getListFilterParameter();
        all.add(handedIn.getFilter());
        all.addAll(handedIn.getQFilters());
        rows = MemoryStore.query(((ListShowParameter) parameter).getBillFormId(), all.toArray(new QFilter[0]));
    }

    public List<ListColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user picks rows by their index in the list. */
    public void pick(int... indexes) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int index : indexes) {
            selected.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
        returnDataToParent(selected);
        if (((ListShowParameter) parameter).isLookUp()) {
            close();
        }
    }

    @Override
    protected void execute(String type, String entryKey, OperationResult result) {
        if ("refresh".equals(type)) {
            refresh();
        } else {
            super.execute(type, entryKey, result);
        }
    }
}

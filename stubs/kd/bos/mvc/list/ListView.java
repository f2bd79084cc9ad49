/*
 * Part of the host platform stand-in: an open list page (also the lookup (F7) list of a base-data
 * field). Its plugins choose its columns and change its query conditions; the rows come from the
 * in-memory store (through a plugin's data provider when it sets one), narrowed by the values
 * chosen in its filter panel. Picking rows selects them for the list's operations (until the list
 * is refreshed) and hands them to the opener; a lookup list then closes. A click on a hyperlink
 * cell goes to the list plugins. Operation "new" opens the entity's form on a new record; "export" exports the picked rows, or all.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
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

    private static final String FILTER_CONTAINER = "filtercontainerap";

    private final List<ListColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private FilterContainer filterContainer;
    private ListDataProvider dataProvider;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, FormConfig.get(parameter.getBillFormId()), true);
    }

    @Override
    protected void open() {
        EventObject event = new EventObject(this);
        startPlugins(event);
        for (String field : config.getListColumns()) {
            columns.add(new ListColumn(field));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins(plugin -> {
            plugin.beforeCreateListColumns(args);
            plugin.beforeCreateListDataProvider(providerArgs);
        });
        dataProvider = providerArgs.getListDataProvider();
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        if (filterContainer != null) {
            filterContainer.init();
        }
        refresh();
        getBillList().getSelectedRows().addAll(((ListShowParameter) parameter).getListSelectedRowCollection());
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    /** Hands an event to the page's list plugins, in their order. */
    private void listPlugins(Consumer<AbstractListPlugin> call) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) plugin);
            }
        }
    }

    @Override
    protected void startPlugins(EventObject event) {
        if (!config.getFilterColumns().isEmpty()) {
            filterContainer = getControl(FILTER_CONTAINER);
        }
        super.startPlugins(event);
    }

    @Override
    protected Control createControl(String key) {
        if (FILTER_CONTAINER.equals(key) && !config.getFilterColumns().isEmpty()) {
            return new FilterContainer(key, config.getFilterColumns());
        }
        return "billlistap".equals(key) ? new BillList(key) : super.createControl(key);
    }

    /** The user chooses a value (empty to clear) in a column of the filter panel and searches. */
    public void search(String fieldName, String value) {
        filterPanel().search(fieldName, value);
        refresh();
    }

    /**
     * The user opens the lookup (F7) list of a filter-panel column (a dotted column, e.g. org.id,
     * by the base-data field before the dot); picking in it searches.
     */
    @Override
    public FormView openLookup(String fieldName, int row) {
        filterPanel().getColumn(fieldName);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(filterContainer, fieldName);
        listPlugins(plugin -> plugin.filterContainerBeforeF7Select(event));
        ListShowParameter lookup = CoreShowFormHelper.createShowListForm(((BasedataProp) config.getEntityType().getProperty(fieldName.split("\\.")[0])).getBaseEntityId(), false);
        lookup.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        return openLookup(lookup, fieldName, row);
    }

    private FilterContainer filterPanel() {
        if (filterContainer == null) {
            throw new IllegalArgumentException(config.getFormId() + " has no filter panel");
        }
        return filterContainer;
    }

    @Override
    protected void lookupPicked(String fieldName, int row, ListSelectedRowCollection picked) {
        search(fieldName, String.valueOf(picked.get(0).getPrimaryKeyValue()));
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    /**
     * Runs the list query: the list's own filters (those of its filter panel among them), what the
     * plugins set, what the opener handed in.
     */
    public void refresh() {
        getBillList().putSelectedRows(new ListSelectedRowCollection());
        if (filterContainer != null) {
            getBillList().getFilterParameter().setQFilters(filterContainer.getQFilters(config.getEntityType()));
        }
        List<QFilter> filters = new ArrayList<>();
        for (FilterParameter own : new FilterParameter[] {getBillList().getFilterParameter(),
                getBillList().getClientQueryFilterParameter(), getBillList().getQueryFilterParameter()}) {
            filters.addAll(own.getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(getBillList(), filters);
        listPlugins(plugin -> plugin.setFilter(event));
        List<QFilter> all = event.getAllQFilters();
        FilterParameter handedIn = ((ListShowParameter) parameter).getListFilterParameter();
        all.add(handedIn.getFilter());
        all.addAll(handedIn.getQFilters());
        if (!((ListShowParameter) parameter).isLoadData()) {
            rows = new ArrayList<>();
        } else if (dataProvider != null) {
            dataProvider.setQuery(config.getEntityType().getName(), all);
            rows = dataProvider.getData(0, -1);
        } else {
            rows = MemoryStore.query(config.getEntityType().getName(), all.toArray(new QFilter[0]));
        }
    }

    public List<ListColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user picks rows by their index in the list; a single-select lookup list keeps the first. */
    public void pick(int... indexes) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        ListShowParameter shown = (ListShowParameter) parameter;
        for (int index : shown.isLookUp() && !shown.isMultiSelect() ? Arrays.copyOf(indexes, Math.min(1, indexes.length)) : indexes) {
            selected.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
        getBillList().putSelectedRows(selected);
        returnDataToParent(selected);
        if (shown.isLookUp()) {
            close();
        }
    }

    /** The user clicks the hyperlink in a cell of a row. */
    public void hyperLinkClick(String fieldName, int index) {
        ListSelectedRow row = new ListSelectedRow(rows.get(index).getPkValue());
        getBillList().setCurrentSelectedRowInfo(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getBillList(), fieldName, row));
        listPlugins(plugin -> plugin.billListHyperLinkClick(args));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected DynamicObject[] getDataEntities() {
        List<DynamicObject> selected = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            selected.add(MemoryStore.copy(MemoryStore.get(config.getEntityType().getName(), row.getPrimaryKeyValue())));
        }
        return selected.toArray(new DynamicObject[0]);
    }

    /** Exports the picked rows, or all rows: the plugins may change the records read for it. */
    private void export() {
        DynamicObject[] records = getSelectedRows().isEmpty() ? rows.stream().map(MemoryStore::copy).toArray(DynamicObject[]::new) : getDataEntities();
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(this, records);
        listPlugins(plugin -> plugin.afterQueryOfExport(event));
        for (DynamicObject record : event.getQueryValues()) {
            List<String> entries = new ArrayList<>();
            for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
                if (property instanceof EntryProp) {
                    entries.add(property.getName() + ": " + record.getDynamicObjectCollection(property.getName()).size() + " rows");
                }
            }
            notify("export", record.get(columns.get(0).getListFieldKey()) + (entries.isEmpty() ? "" : " (" + String.join(", ", entries) + ")"));
        }
    }

    @Override
    protected boolean execute(String type, String entryKey, OperationResult result) {
        if ("refresh".equals(type)) {
            refresh();
            return true;
        }
        if ("export".equals(type)) {
            export();
            return true;
        }
        if ("new".equals(type)) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId(((ListShowParameter) parameter).getBillFormId());
            showForm(form);
            return true;
        }
        return super.execute(type, entryKey, result);
    }
}

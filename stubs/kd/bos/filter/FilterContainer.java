/*
 * Stand-in for the host platform's filter panel of a list. Its common filter columns come from
 * the metadata; on init the listeners fill their items and defaults, and each default becomes the
 * chosen value. A search hands the chosen values to the search listeners, which may drop some;
 * what is left is chosen, and each chosen value filters the list ("field.id in (value)" for a
 * base-data field). It records each column's items and value for the start to show.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private final List<FilterColumn> columns = new ArrayList<>();
    private final List<Consumer<FilterContainerInitEvent>> initListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchListeners = new ArrayList<>();

    public FilterContainer(String key, List<String> fieldNames) {
        super(key);
        for (String fieldName : fieldNames) {
            columns.add(new CommonFilterColumn(fieldName));
        }
    }

    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(Consumer<SearchClickEvent> listener) {
        searchListeners.add(listener);
    }

    public CommonFilterColumn getColumn(String fieldName) {
        for (FilterColumn column : columns) {
            if (column.getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) column;
            }
        }
        throw new IllegalArgumentException("the filter panel has no column " + fieldName);
    }

    public void init() {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, columns);
        initListeners.forEach(listener -> listener.accept(event));
        for (FilterColumn column : columns) {
            ((CommonFilterColumn) column).setValue(((CommonFilterColumn) column).getDefaultValue());
        }
        show();
    }

    /** The user chooses a value (empty to clear) in a column and searches. */
    public void search(String fieldName, String value) {
        getColumn(fieldName).setValue(value);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (FilterColumn column : columns) {
            String chosen = ((CommonFilterColumn) column).getValue();
            if (chosen != null && !chosen.isEmpty()) {
                Map<String, List<Object>> item = new HashMap<>();
                item.put("FieldName", new ArrayList<>(Collections.singletonList(column.getFieldName())));
                item.put("Value", new ArrayList<>(Collections.singletonList(chosen)));
                custom.add(item);
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        SearchClickEvent event = new SearchClickEvent(this, filterValues);
        searchListeners.forEach(listener -> listener.accept(event));
        for (FilterColumn column : columns) {
            ((CommonFilterColumn) column).setValue(null);
        }
        for (Map<String, List<Object>> item : custom) {
            getColumn(item.get("FieldName").get(0).toString()).setValue(item.get("Value").get(0).toString());
        }
        show();
    }

    /** The conditions of the chosen values. */
    public List<QFilter> getQFilters(MainEntityType type) {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn column : columns) {
            String value = ((CommonFilterColumn) column).getValue();
            if (value != null && !value.isEmpty()) {
                String property = column.getFieldName() + (type.getProperty(column.getFieldName()) instanceof BasedataProp ? ".id" : "");
                filters.add(new QFilter(property, "in", new ArrayList<>(Collections.singletonList(value))));
            }
        }
        return filters;
    }

    private void show() {
        for (FilterColumn column : columns) {
            List<String> items = new ArrayList<>();
            for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                items.add(item.getCaption() + "(" + item.getValue() + ")");
            }
            record(column.getFieldName(), "[" + String.join(", ", items) + "] = " + ((CommonFilterColumn) column).getValue());
        }
    }
}

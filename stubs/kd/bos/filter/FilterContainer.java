/*
 * Stand-in for the host platform's filter panel of a list. Its common filter columns come from
 * the metadata; on init the listeners fill their items and defaults, and each default becomes the
 * chosen value. A search hands the chosen values to the search listeners, which may drop some;
 * what is left is chosen, and each chosen value filters the list ("field.id in (value)" for a
 * base-data field; a date field takes a range "from..to", either bound may be left out). It records each column's items and value for the start to show.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
            IDataEntityProperty property = type.getProperty(column.getFieldName());
            if (value != null && value.contains("..") && property instanceof DynamicProperty && "date".equals(((DynamicProperty) property).getType())) {
                filters.add(dateRange(column.getFieldName(), (DynamicProperty) property, value));
            } else if (value != null && !value.isEmpty()) {
                String path = column.getFieldName() + (property instanceof BasedataProp ? ".id" : "");
                filters.add(new QFilter(path, "in", new ArrayList<>(Collections.singletonList(value))));
            }
        }
        return filters;
    }

    /** A range "from..to" of dates: from the first day, before the day after the last; a bound may be left out. */
    private static QFilter dateRange(String field, DynamicProperty property, String value) {
        String[] bounds = value.split("\\.\\.", -1);
        QFilter filter = bounds[0].isEmpty() ? null : new QFilter(field, ">=", property.convert(bounds[0]));
        if (!bounds[1].isEmpty()) {
            Calendar dayAfter = Calendar.getInstance();
            dayAfter.setTime((Date) property.convert(bounds[1]));
            dayAfter.add(Calendar.DAY_OF_MONTH, 1);
            filter = filter == null ? new QFilter(field, "<", dayAfter.getTime()) : filter.and(field, "<", dayAfter.getTime());
        }
        return filter;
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

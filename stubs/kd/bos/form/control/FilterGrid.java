/*
 * Stand-in for the host platform's filter grid: condition rows on the fields of one entity. It
 * records the entity, its fields and the rows, which the user adds one by one.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState filterGridState = new FilterGridState();
    private List<String> fields = new ArrayList<>();

    public FilterGrid(String key) {
        super(key);
    }

    /** Builds the grid for an entity and the fields it offers; the rows are cleared. */
    public void setEntityFields(String entityNumber, List<String> fields) {
        this.fields = fields;
        record("entity", entityNumber);
        record("fields", fields);
        setFilterCondition(new FilterCondition());
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
        List<String> rows = new ArrayList<>();
        for (FilterCondition.SimpleFilterRow row : filterCondition.getFilterRow()) {
            rows.add((rows.isEmpty() ? "" : row.getLogic() + " ") + row.getFieldName() + " " + row.getCompareType() + " " + row.getValue());
        }
        record("condition", rows);
    }

    /** The user adds a condition row, joined to the rows before by "and". */
    public void addFilterRow(String fieldName, String compareType, String value) {
        if (!fields.contains(fieldName)) {
            throw new IllegalArgumentException(getKey() + " has no field " + fieldName);
        }
        FilterCondition.SimpleFilterRow row = new FilterCondition.SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setValue(value);
        filterGridState.filterCondition.getFilterRow().add(row);
        setFilterCondition(filterGridState.filterCondition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** What the grid holds. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}

/*
 * Stand-in for the host platform's filter builder: turns a filter grid's condition into a query
 * condition on an entity, each value converted to its field's type ("in" takes a comma-separated
 * list; a base-data field compares the referenced record's key).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final boolean ignoreErrors;
    private QFilter qFilter;

    /** With ignoreErrors, rows on fields the entity doesn't have are left out rather than refused. */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean ignoreErrors) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
        this.ignoreErrors = ignoreErrors;
    }

    public void buildFilter(boolean withNames) {
        qFilter = null;
        for (FilterCondition.SimpleFilterRow row : filterCondition == null ? new ArrayList<FilterCondition.SimpleFilterRow>() : filterCondition.getFilterRow()) {
            DynamicProperty property = (DynamicProperty) entityType.getProperty(row.getFieldName());
            if (property == null && ignoreErrors) {
                continue;
            }
            if (property == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
            }
            Object value;
            if (row.getCompareType().trim().toLowerCase().endsWith("in")) {
                List<Object> values = new ArrayList<>();
                for (String text : row.getValue().split(",")) {
                    values.add(convert(property, text.trim()));
                }
                value = values;
            } else {
                value = convert(property, row.getValue());
            }
            QFilter condition = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? condition : "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(condition) : qFilter.and(condition);
        }
    }

    private static Object convert(DynamicProperty property, String text) {
        return property instanceof BasedataProp ? MemoryStore.key(text) : property.convert(text);
    }

    /** Null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}

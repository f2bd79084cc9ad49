/*
 * Stand-in for the host platform's row of a query result set, values by selected name.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Long getLong(String name) {
        return values.getLong(name);
    }

    public Integer getInteger(String name) {
        return values.getInt(name);
    }

    public Boolean getBoolean(String name) {
        return values.getBoolean(name);
    }
}

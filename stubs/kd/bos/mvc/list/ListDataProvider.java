/*
 * Part of the host platform stand-in: what gives a list its rows. The rows are the records the
 * list's query finds, copied into a row type of their own (the header fields), so that a plugin's
 * provider may add properties to it.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityName;
    private QFilter[] filters;

    /** The list hands over its query before it asks for rows. */
    void setQuery(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters.toArray(new QFilter[0]);
    }

    /** The rows from start on, at most limit of them (all when limit is not positive). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(property instanceof EntryProp)) {
                rowType.addProperty(property);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        List<DynamicObject> found = MemoryStore.query(entityName, filters);
        for (DynamicObject record : found.subList(Math.min(start, found.size()), limit > 0 ? Math.min(start + limit, found.size()) : found.size())) {
            DynamicObject row = rows.addNew();
            for (IDataEntityProperty property : rowType.getProperties()) {
                row.set(property.getName(), record.get(property.getName()));
            }
        }
        return rows;
    }
}

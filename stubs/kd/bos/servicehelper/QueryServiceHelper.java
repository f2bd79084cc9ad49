/*
 * Stand-in for the host platform's query service over the in-memory store. A query gives flat
 * rows keyed by the selected text ("id", "parent.id", "level as dseq"); a base-data value comes
 * as its primary key. When the selected fields reach into an entry, each entry row gives a row of
 * its own (a record without entry rows one row), and the conditions are tested on that row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        String entry = null;
        for (String field : selectFields.split(",")) {
            String[] pathAndKey = field.trim().split("(?i)\\s+as\\s+");
            String path = pathAndKey[0].trim();
            String key = pathAndKey.length > 1 ? pathAndKey[1].trim() : path;
            fields.add(new String[] {path, key});
            rowType.addProperty(new DynamicProperty(key, "raw", null));
            IDataEntityProperty head = type.getProperty(path.split("\\.")[0]);
            if (head instanceof EntryProp && path.contains(".")) {
                entry = head.getName();
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject record : MemoryStore.query(type.getName())) {
            if (entry == null || record.getDynamicObjectCollection(entry).isEmpty()) {
                sources.add(record); // a record without entry rows gives one row, its entry fields empty
                continue;
            }
            for (DynamicObject entryRow : record.getDynamicObjectCollection(entry)) {
                DynamicObject joined = new DynamicObject(type);
                for (IDataEntityProperty property : type.getProperties()) {
                    joined.set(property.getName(), record.get(property.getName()));
                }
                joined.set(entry, entryRow);
                sources.add(joined);
            }
        }
        sources.removeIf(source -> !MemoryStore.matches(source, filters));
        MemoryStore.sort(sources, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject source : sources.subList(0, top < 0 ? sources.size() : Math.min(top, sources.size()))) {
            DynamicObject row = rows.addNew();
            for (String[] field : fields) {
                Object value = value(source, field[0]);
                row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /**
     * The value at a dotted path; a name in another case than the field's still finds it. As in
     * the database, the id of an empty base-data field is 0.
     */
    private static Object value(DynamicObject source, String path) {
        Object current = source;
        for (String part : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return current == null && path.endsWith(".id") && "id".equals(part) ? (Object) 0L : null;
            }
            IDataEntityProperty property = ((DynamicObject) current).getDynamicObjectType().getProperty(part);
            current = property == null ? null : ((DynamicObject) current).get(property.getName());
        }
        return current;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBy, top)) {
            keys.add(row.get("id"));
        }
        return keys;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(EntityMetadataCache.getDataEntityType(entityName).getName(), pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy, -1));
    }
}

/*
 * Stand-in for the host platform's record loading service over the in-memory store. Loaded
 * records are copies with all their fields: editing one changes nothing until it is saved.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingleFromCache(pk, entityName, null);
    }

    /** The matching records by primary key, in stored order or the given order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = MemoryStore.query(EntityMetadataCache.getDataEntityType(entityName).getName(), filters);
        MemoryStore.sort(rows, orderBy);
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            loaded.put(row.getPkValue(), MemoryStore.copy(row));
        }
        return loaded;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    /** Null when no record has the key. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        DynamicObject stored = MemoryStore.get(EntityMetadataCache.getDataEntityType(entityName).getName(), pk);
        return stored == null ? null : MemoryStore.copy(stored);
    }

    /** The first matching record, null when none matches. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null).values().stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}

/*
 * Stand-in for the host platform's database: one in-memory table per entity, keyed by primary
 * key, for the whole process. Ids come from one counter. Seed files (JSON: entity name to a list
 * of rows; base-data fields given by primary key, multi-select ones by a list of keys, entries as
 * lists of rows) are loaded into it.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps records in static, insertion-ordered maps, one per entity name, with every lookup key
 * passed through key(), so numbers and digit strings meet as a Long. save gives a null, empty or
 * zero id a value from the shared counter, raises the counter past any larger numeric id it meets,
 * and renumbers the seq of entry rows from 1. It then stores a copy, or writes into the record
 * already stored. query walks a table in insertion order and returns the stored objects
 * themselves, not copies. loadSeed stores every row of the file first and sets the base-data
 * fields afterwards, to the raw values read from the seed.
 */
public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = 100000L;

    public static synchronized long genId() {
        return ++lastId;
    }

    /** A numeric key becomes a Long, so 5, 5L and "5" find the same record. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk);
        return text.matches("-?\\d{1,18}|[1-8]\\d{18}") ? (Object) Long.parseLong(text) : text;
    }

    private static boolean isEmptyId(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(key(pk));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * Stores a copy of the record, so later edits of the page's record need another save. A
     * record saved again is updated in place, so the records that refer to it see the change.
     */
    public static synchronized void save(DynamicObject object) {
        assignIds(object);
        DynamicObject copy = copy(object);
        DynamicObject stored = get(object.getDynamicObjectType().getName(), object.getPkValue());
        if (stored == null) {
            put(copy);
            return;
        }
        for (IDataEntityProperty property : copy.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = stored.getDynamicObjectCollection(property.getName());
                rows.clear();
                rows.addAll(copy.getDynamicObjectCollection(property.getName()));
            } else {
                stored.set(property.getName(), copy.get(property.getName()));
            }
        }
    }

    private static void put(DynamicObject object) {
        table(object.getDynamicObjectType().getName()).put(key(object.getPkValue()), object);
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (isEmptyId(pk)) {
            object.set("id", genId());
        } else if (key(pk) instanceof Long && (Long) key(pk) > lastId) {
            lastId = (Long) key(pk);
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        return table(entity).get(key(pk));
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, filters)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether the record meets every condition; null conditions are left out. */
    public static boolean matches(DynamicObject row, QFilter[] filters) {
        boolean accepted = true;
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            accepted = accepted && (filter == null || filter.test(row));
        }
        return accepted;
    }

    /** Sorts records by an order-by text such as "number" or "level desc, id". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** A record that can be edited without touching the stored one; references stay shared. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property.getName());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else {
                copy.set(property.getName(), value);
            }
        }
        return copy;
    }

    /** Loads seed rows; base-data keys are resolved once every row of the file is stored. */
    public static synchronized void loadSeed(String json) {
        JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
        List<Object[]> references = new ArrayList<>();
        for (String entity : seed.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray rows = seed.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject object = new DynamicObject(type);
                fill(object, rows.getJSONObject(i), references);
                assignIds(object);
                put(object);
            }
        }
        for (Object[] reference : references) {
            DynamicObject object = (DynamicObject) reference[0];
            object.set(((IDataEntityProperty) reference[1]).getName(), reference[2]);
        }
    }

    private static void fill(DynamicObject object, JSONObject row, List<Object[]> references) {
        for (String name : row.keySet()) {
            IDataEntityProperty property = object.getDynamicObjectType().getProperty(name);
            if (property == null) {
                throw new IllegalArgumentException(object.getDynamicObjectType().getName() + " has no field " + name);
            }
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                references.add(new Object[] {object, property, row.get(name)});
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(name);
                JSONArray entryRows = row.getJSONArray(name);
                for (int i = 0; i < entryRows.size(); i++) {
                    fill(entry.addNew(), entryRows.getJSONObject(i), references);
                }
            } else {
                object.set(name, ((DynamicProperty) property).convert(row.get(name)));
            }
        }
    }
}

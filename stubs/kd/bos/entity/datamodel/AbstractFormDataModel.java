/*
 * Stand-in for the host platform's page data model: one record of the page's entity type. A key
 * names a header field or a field of one of the entries; entry fields without a row index use
 * the entry's current row. setValue converts the value to the field's type, stores it and, when
 * it differs, tells the change listeners (the page's plugins); so do new entry rows.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.MemoryStore;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            if (entity.getValue() != type) {
                for (String field : entity.getValue().getFields().keySet()) {
                    entryOfField.putIfAbsent(field, entity.getKey());
                }
            }
        }
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Loads a stored record into the page; the page edits a copy until it saves. */
    public void load(Object pk) {
        DynamicObject stored = MemoryStore.get(type.getName(), pk);
        if (stored == null) {
            throw new IllegalArgumentException(type.getName() + " has no record " + pk);
        }
        dataEntity = MemoryStore.copy(stored);
        dataEntity.getDataEntityState().setFromDatabase(true);
        currentRows.clear();
    }

    /** A new record holding a copy of another's values, as the copy operation makes it. */
    public void copyFrom(DynamicObject source) {
        dataEntity = MemoryStore.copy(source);
        dataEntity.set("id", 0L);
        currentRows.clear();
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The property of a header or entry field, null when the entity has none. */
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOfField.get(key);
        return (entry == null ? type : type.getAllEntities().get(entry)).getProperty(key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOfField.get(key);
        if (entry == null) {
            if (type.getProperty(key) == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + key);
            }
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        DynamicProperty property = (DynamicProperty) holder.getDynamicObjectType().getProperty(key);
        Object newValue = property.convert(value, holder);
        Object oldValue = holder.get(key);
        holder.set(key, newValue);
        newValue = holder.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (initializing) {
            return;
        }
        int rowIndex = holder == dataEntity ? 0 : getEntryEntity(entryOfField.get(key)).indexOf(holder);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)});
        for (IDataModelChangeListener listener : listeners) {
            listener.propertyChanged(args);
        }
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        if (rowCount == 0) {
            return indexes;
        }
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = newRow(rows);
            rows.add(row);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        currentRows.put(entryKey, rows.size() - 1);
        for (IDataModelChangeListener listener : initializing ? new ArrayList<IDataModelChangeListener>() : listeners) {
            listener.afterAddRow(new AfterAddRowEventArgs(added));
        }
        return indexes;
    }

    /**
     * Creates one row per row of the setter, its values stored as given, without change events;
     * the entry's current row stays as it was.
     */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int current = getEntryCurrentRowIndex(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = getEntryEntity(entryKey).get(createNewEntryRow(entryKey));
            for (int i = 0; i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
        currentRows.put(entryKey, current);
    }

    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Set<Object> below = new HashSet<>();
        below.add(rows.get(parentRow).getPkValue());
        int index = parentRow + 1;
        while (index < rows.size() && below.contains(rows.get(index).get("pid"))) {
            below.add(rows.get(index++).getPkValue());
        }
        DynamicObject row = newRow(rows);
        row.set("pid", rows.get(parentRow).getPkValue());
        rows.add(index, row);
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int first = Math.min(row + 1, rows.size());
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(first + i, newRow(rows));
            added[i] = first + i;
        }
        return added;
    }

    private DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", MemoryStore.genId());
        dataChanged = true;
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        dataChanged = true;
        currentRows.put(entryKey, Math.min(row, rows.size() - 1));
    }

    /** Deletes the rows at the given indexes, the last first, so the others keep their place. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}

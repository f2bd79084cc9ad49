/*
 * Stand-in for the host platform's base-data property whose entity is named by another field of
 * the same record (metadata type "itemclass:<type field>"): a value given as a primary key is
 * looked up in that entity when it is set on a record.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    /** The field that names the entity. */
    public String getTypePropName() {
        return typePropName;
    }

    /** Without its record the entity is unknown: the value stays as it is given. */
    @Override
    public Object convert(Object value) {
        return value;
    }

    public Object convert(DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String entity = owner.getString(typePropName);
        return entity == null || entity.isEmpty() || value.toString().isEmpty() || "0".equals(value.toString()) ? null : MemoryStore.get(entity, value);
    }
}

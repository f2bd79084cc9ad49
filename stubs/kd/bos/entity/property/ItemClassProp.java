/*
 * Stand-in for the host platform's multi-type base-data property: the entity of the referenced
 * record is named by another field of the same row (its type field).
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

    @Override
    public Object convert(Object value, DynamicObject holder) {
        if (value == null || value instanceof DynamicObject || "".equals(value.toString())) {
            return value instanceof DynamicObject ? value : null;
        }
        String entity = holder.getString(typePropName);
        return entity == null || entity.isEmpty() ? null : MemoryStore.get(entity, value);
    }
}

/*
 * Stand-in for the host platform's multi-select base-data property: its value is a collection of
 * rows, each holding one referenced record under fbasedataid. A value set as a record, a primary
 * key, or a collection of them becomes such rows.
 */
package kd.bos.entity.property;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new EntryType(name));
        this.baseEntityId = baseEntityId;
        getItemType().addProperty(new DynamicProperty("id", "long", null));
        getItemType().addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType());
        Collection<?> values = value == null ? Collections.emptyList()
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object one : values) {
            if (one instanceof DynamicObject && ((DynamicObject) one).containsProperty("fbasedataid")) {
                one = ((DynamicObject) one).get("fbasedataid");
            }
            Object record = ((BasedataProp) getItemType().getProperty("fbasedataid")).convert(one);
            if (record != null) {
                rows.addNew().set("fbasedataid", record);
            }
        }
        return rows;
    }
}

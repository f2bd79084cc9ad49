/*
 * Stand-in for the host platform's multi-select base-data property: a collection of rows, each
 * holding one referenced record under fbasedataid. A value given as keys, records or such rows
 * becomes that collection.
 */
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {

    private final BasedataProp refProp;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new EntryType(name));
        getItemType().addProperty(new DynamicProperty("id", "long", null));
        refProp = new BasedataProp("fbasedataid", baseEntityId);
        getItemType().addProperty(refProp);
    }

    @Override
    public Object getDefaultValue() {
        return new MulBasedataDynamicObjectCollection(getItemType());
    }

    @Override
    public Object convert(Object value) {
        Collection<?> items = value == null ? Collections.emptyList() : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(getItemType());
        for (Object item : items) {
            boolean row = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid");
            Object ref = refProp.convert(row ? ((DynamicObject) item).get("fbasedataid") : item);
            if (ref != null) {
                rows.addNew().set("fbasedataid", ref);
            }
        }
        return rows;
    }
}

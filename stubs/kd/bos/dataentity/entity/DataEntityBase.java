/*
 * Stand-in for the host platform's base of data records: the primary key, the entity type and the
 * record's state.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** Begins setting values as data loading does; the stand-in's records fire no events, so it marks nothing. */
    public void beginInit() {
    }

    public void endInit() {
    }
}

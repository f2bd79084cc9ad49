/*
 * Stand-in for the host platform's base of data records: a record has a primary key
 * and a state, and values may be set in a bracket as data loading does.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** Begins setting values as data loading does; the stand-in's records fire no events, so it marks nothing. */
    public void beginInit() {
    }

    public void endInit() {
    }
}

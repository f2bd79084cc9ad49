/*
 * Stand-in for the host platform's base of data records: the primary key and the record's state.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}

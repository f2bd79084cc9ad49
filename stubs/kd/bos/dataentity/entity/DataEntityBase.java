/*
 * Stand-in for the host platform's base of data records: a record has a primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}

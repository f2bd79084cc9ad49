/*
 * Stand-in for the host platform's data model of a bill or base-data page, which can load a
 * stored record into the page.
 */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    void load(Object pk);
}

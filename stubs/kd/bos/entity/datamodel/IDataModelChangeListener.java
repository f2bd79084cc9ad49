/*
 * Stand-in for the host platform's listener of field value changes.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);

    /** Rows were added to an entry, by the user or by code. */
    default void afterAddRow(AfterAddRowEventArgs e) {
    }
}

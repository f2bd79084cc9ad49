/*
 * Stand-in for the host platform's listener of field value changes and added entry rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);

    default void afterAddRow(AfterAddRowEventArgs e) {
    }
}

/*
 * Stand-in for the host platform's date property (metadata type "date").
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String defaultText) {
        super(name, "date", defaultText);
    }
}

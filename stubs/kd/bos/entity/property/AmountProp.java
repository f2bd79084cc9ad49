/*
 * Stand-in for the host platform's amount property (metadata type "amount").
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    public AmountProp(String name, String defaultText) {
        super(name, "amount", defaultText);
    }
}

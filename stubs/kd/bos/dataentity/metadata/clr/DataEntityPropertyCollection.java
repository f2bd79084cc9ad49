/*
 * Stand-in for the host platform's property list of an entity type, in metadata order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    /** As in the host, a name in another case than the property's still finds it. */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty other = null;
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
            other = other == null && property.getName().equalsIgnoreCase(name) ? property : other;
        }
        return other;
    }
}

/*
 * Stand-in for the host platform's dynamic entity type: a name and its properties, built from
 * the metadata files by EntityMetadataCache.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of the name; for a second name of a field ("alias:<field>"), that field's. */
    public IDataEntityProperty getProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getType().startsWith("alias:")) {
            return properties.get(((DynamicProperty) property).getType().substring("alias:".length()));
        }
        return property;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }
}

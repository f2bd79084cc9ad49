/*
 * Stand-in for the shared treasury library's record helpers: copies the values of one record
 * into another of the same type, entry rows included, leaving out the named properties.
 */
package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectUtil {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, new String[0]);
    }

    public static void copy(DynamicObject source, DynamicObject target, String[] ignoreProperties) {
        List<String> ignored = Arrays.asList(ignoreProperties);
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (ignored.contains(name) || !source.containsProperty(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew(), ignoreProperties);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}

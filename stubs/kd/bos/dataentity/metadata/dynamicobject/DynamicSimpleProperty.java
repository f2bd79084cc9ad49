/*
 * Stand-in for the host platform's simple property that code adds to a row type: a name, a Java
 * type (String: text, Long: long, Integer: integer, Boolean: boolean) and a default.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        super(name, type == String.class ? "text" : type.getSimpleName().toLowerCase(), defaultValue == null ? null : defaultValue.toString());
    }
}

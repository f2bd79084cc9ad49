/*
 * Stand-in for the shared treasury library's property choice: a property's key and caption.
 */
package kd.tmc.fbp.common.bean;

public class EntityPropInfo {

    private final String name;
    private final String caption;

    private EntityPropInfo(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    public static EntityPropInfo build(String name, String caption) {
        return new EntityPropInfo(name, caption);
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }
}

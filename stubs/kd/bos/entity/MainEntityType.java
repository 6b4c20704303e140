// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity's main record. */
public class MainEntityType extends DynamicObjectType {
    private final String extendsName;

    public MainEntityType(String name, String extendsName) {
        super(name, "t_" + name);
        this.extendsName = extendsName;
    }

    /** The entity this one extends, or null. */
    public String getExtendsName() {
        return extendsName;
    }
}

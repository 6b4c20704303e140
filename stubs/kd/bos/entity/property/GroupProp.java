// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to a group entity. */
public class GroupProp extends DynamicProperty {
    public GroupProp(String name, String refEntity) {
        super(name, Kind.REF, refEntity);
    }
}

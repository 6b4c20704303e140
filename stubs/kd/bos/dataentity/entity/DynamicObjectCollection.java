// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry, or the rows of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }
}

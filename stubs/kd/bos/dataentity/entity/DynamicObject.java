// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/**
 * A record (or an entry row) of a type. A reference holds the referenced record, or its pk until the
 * first read loads the record from the store.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Object[] values;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (int i = 0; i < values.length; i++) {
            DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
            values[i] = p.isEntry() ? null : p.defaultValue();
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DataStorage getDataStorage() {
        return new DataStorage(values);
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The property of a name; "x_id" names reference x. */
    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        return p;
    }

    private static boolean isIdOfRef(DynamicObjectType type, String name) {
        if (type.getProperty(name) != null || !name.endsWith("_id")) {
            return false;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p != null && p.getKind() == Kind.REF;
    }

    public Object get(String name) {
        if (isIdOfRef(type, name)) {
            return refPk(prop(name.substring(0, name.length() - 3)));
        }
        return get(prop(name));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        Object v = values[p.getOrdinal()];
        if (p.isEntry()) {
            return getDynamicObjectCollection(p);
        }
        if (p.getKind() == Kind.REF && v != null && !(v instanceof DynamicObject)) {
            DynamicObject loaded = Store.loadById(p.getRefEntity(), v);
            if (loaded != null) {
                values[p.getOrdinal()] = loaded;
            }
            return loaded;
        }
        return v;
    }

    /** The pk a reference holds, without loading the referenced record. */
    private Object refPk(DynamicProperty p) {
        Object v = values[p.getOrdinal()];
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(String name, Object value) {
        if (isIdOfRef(type, name)) {
            name = name.substring(0, name.length() - 3);
        }
        DynamicProperty p = prop(name);
        if (p.getKind() == Kind.REF) {
            values[p.getOrdinal()] = value instanceof DynamicObject ? value : Values.pkOf(value);
        } else if (p.isEntry()) {
            DynamicObjectCollection rows = getDynamicObjectCollection(p);
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
        } else {
            values[p.getOrdinal()] = p.convert(value);
        }
    }

    /** The value, a reference giving its pk without loading the referenced record. */
    private Object raw(String name) {
        DynamicProperty p = isIdOfRef(type, name) ? null : prop(name);
        return p != null && p.getKind() == Kind.REF ? refPk(p) : get(name);
    }

    /** Text of a value: a reference's pk, a locale text's current value. */
    public String getString(String name) {
        Object v = raw(name);
        return v instanceof Boolean || v instanceof String ? v.toString() : Values.norm(v);
    }

    public long getLong(String name) {
        return Values.toLong(raw(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return getDynamicObjectCollection(prop(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        if (values[p.getOrdinal()] == null) {
            values[p.getOrdinal()] = new DynamicObjectCollection(p.getEntryType(), this);
        }
        return (DynamicObjectCollection) values[p.getOrdinal()];
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The raw values of a record. */
public class DataStorage {
    private final Object[] values;

    DataStorage(Object[] values) {
        this.values = values;
    }

    /** Sets a stored value without conversion; null on an entry makes the next read give a fresh collection. */
    public void setLocalValue(IDataEntityProperty prop, Object value) {
        values[((DynamicProperty) prop).getOrdinal()] = value;
    }
}

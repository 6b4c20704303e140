// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Schema;
import kd.bos.standin.Store;

/** Loads records from the store; select lists are ignored (whole records come back) and nothing is cached. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Schema.get(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.select(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.loadById(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> list = Store.select(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /** pk -> record, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.select(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    /** Drops what the host caches for the entity and the table; the stand-in caches nothing. */
    public static void removeCache(String entity, String table) {
    }
}

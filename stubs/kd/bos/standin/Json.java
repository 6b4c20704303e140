// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.standin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/** Records from JSON rows (fields by name, references by id or number, entries as arrays) and back. */
public class Json {

    /** The stored record with the row's id, or a new one, with the row's values set. */
    public static DynamicObject toRecord(String entity, JSONObject row) {
        Object pk = Values.pkOf(row.get("id"));
        DynamicObject obj = pk == null ? null : Store.loadById(entity, pk);
        if (obj == null) {
            obj = new DynamicObject(Schema.get(entity));
        }
        apply(obj, row, true);
        return obj;
    }

    /** Sets the row's values on the record; with strict false, names the type lacks are passed over. */
    public static void apply(DynamicObject obj, Map<String, Object> row, boolean strict) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            if (p == null && !strict) {
                continue;
            }
            Object v = e.getValue();
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
                rows.clear();
                for (Object item : (List<?>) v) {
                    apply(rows.addNew(), (JSONObject) item, strict);
                }
            } else if (p != null && p.getKind() == Kind.REF) {
                obj.set(e.getKey(), resolve(p.getRefEntity(), v));
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    /** A reference value: an id, {"id": …}, or {"number": …} narrowed by {"createorg": {"number": …}}. */
    public static Object resolve(String entity, Object v) {
        if (!(v instanceof Map) || Values.pkOf(v) != null) {
            return Values.pkOf(v);
        }
        Map<?, ?> m = (Map<?, ?>) v;
        Object number = m.get("number");
        if (number == null || "".equals(number)) {
            return null;
        }
        Object org = m.get("createorg") instanceof Map ? ((Map<?, ?>) m.get("createorg")).get("number") : null;
        List<DynamicObject> found = Store.select(entity, new QFilter("number", "=", number),
                org == null ? null : new QFilter("createorg.number", "=", org));
        if (found.isEmpty()) {
            throw new KDBizException(String.format("%s 中编码为 %s 的数据不存在。", entity, number));
        }
        return found.get(0).getPkValue();
    }

    /** The record as JSON: references as pks, locale text as text, entries as arrays. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(new java.util.LinkedHashMap<>());
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(dp)) {
                    rows.add(toJson(row));
                }
                json.put(dp.getName(), rows);
            } else {
                Object v = dp.getKind() == Kind.REF ? obj.get(dp.getName() + "_id") : obj.get(dp);
                json.put(dp.getName(), v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            }
        }
        return json;
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;

/** The entity types, built from metadata/entities.json. */
public class Schema {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    static {
        JSONObject all = resource("metadata/entities.json");
        for (String entity : all.keySet()) {
            JSONObject fields = all.getJSONObject(entity);
            MainEntityType type = new MainEntityType(entity, fields.getString("$extends"));
            String pkKind = fields.getString("$pk");
            type.addProperty(new DynamicProperty("id", "text".equals(pkKind) ? Kind.TEXT : Kind.LONG, null));
            addFields(type, fields);
            TYPES.put(entity, type);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            if (name.startsWith("$")) {
                continue;
            }
            if (spec instanceof JSONObject) {
                DynamicProperty entry = new DynamicProperty(name, Kind.ENTRY, null);
                DynamicObjectType rowType = new DynamicObjectType(name, type.getTable() + "_" + name);
                rowType.addProperty(new DynamicProperty("id", Kind.LONG, null));
                rowType.addProperty(new DynamicProperty("seq", Kind.INT, null));
                addFields(rowType, (JSONObject) spec);
                entry.setEntryType(rowType);
                type.addProperty(entry);
                continue;
            }
            String s = spec.toString();
            if (s.startsWith("=")) {
                type.addAlias(name, s.substring(1));
            } else if (s.startsWith("group:")) {
                type.addProperty(new GroupProp(name, s.substring(6)));
            } else if (s.startsWith("parent:")) {
                type.addProperty(new ParentBasedataProp(name, s.substring(7)));
            } else {
                Kind kind = null;
                for (Kind k : Kind.values()) {
                    if (k.name().equalsIgnoreCase(s)) {
                        kind = k;
                    }
                }
                type.addProperty(kind == null ? new DynamicProperty(name, Kind.REF, s) : new DynamicProperty(name, kind, null));
            }
        }
    }

    public static MainEntityType get(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + name + " in the schema");
        }
        return type;
    }

    public static Collection<MainEntityType> all() {
        return TYPES.values();
    }

    public static JSONObject resource(String path) {
        try (InputStream in = Schema.class.getClassLoader().getResourceAsStream(path)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

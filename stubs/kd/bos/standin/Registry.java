// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The plug-ins registered in metadata/plugins.json (class names under kd.bd.master), made afresh for each use. */
public class Registry {
    private static final JSONObject PLUGINS = Schema.resource("metadata/plugins.json");

    public static <T> List<T> operationPlugins(String entity, String opKey) {
        List<T> list = new ArrayList<>();
        JSONObject ops = PLUGINS.getJSONObject("operations").getJSONObject(entity);
        JSONArray names = ops == null ? null : ops.getJSONArray(opKey);
        for (int i = 0; names != null && i < names.size(); i++) {
            list.add(make(names.getString(i)));
        }
        return list;
    }

    public static <T> T importPlugin(String form) {
        return make(PLUGINS.getJSONObject("imports").getString(form));
    }

    public static <T> T controlPlugin(String entity) {
        return make(PLUGINS.getJSONObject("controls").getString(entity));
    }

    @SuppressWarnings("unchecked")
    private static <T> T make(String name) {
        if (name == null) {
            throw new IllegalArgumentException("no plug-in registered");
        }
        try {
            return (T) Class.forName("kd.bd.master." + name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.algo;

import java.util.Map;

import kd.bos.standin.Values;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object v = values.get(field.toLowerCase());
        return v instanceof String ? (String) v : Values.norm(v);
    }

    public Long getLong(String field) {
        Object v = values.get(field.toLowerCase());
        return v == null ? null : Values.toLong(v);
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

/** SQL text with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** column in (?, ?, …) */
    public SqlBuilder appendIn(String column, List<?> values) {
        StringJoiner marks = new StringJoiner(", ", " in (", ")");
        for (Object v : values) {
            marks.add("?");
            params.add(v);
        }
        sql.append(column).append(marks);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}

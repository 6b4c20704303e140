// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

/**
 * A condition on a property: "=", "!=" or "in". A dotted path follows references. Values compare
 * as normalised text.
 */
public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> and = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        and.add(other);
        return this;
    }

    /** True when all non-null filters hold for the record. */
    public static boolean matchAll(DynamicObject obj, QFilter... filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.match(obj)) {
                return false;
            }
        }
        return true;
    }

    public boolean match(DynamicObject obj) {
        for (QFilter f : and) {
            if (!f.match(obj)) {
                return false;
            }
        }
        return test(obj, property.split("\\."), 0);
    }

    private boolean test(DynamicObject obj, String[] path, int i) {
        if (obj == null) {
            return compare(null);
        }
        DynamicProperty p = obj.getDynamicObjectType().getProperty(path[i]);
        if (p == null) {
            throw new IllegalArgumentException("no property " + path[i] + " in " + obj.getDynamicObjectType().getName());
        }
        if (i == path.length - 1) {
            return compare(p.getKind() == DynamicProperty.Kind.REF ? obj.getString(path[i]) : obj.get(p));
        }
        return test(obj.getDynamicObject(path[i]), path, i + 1);
    }

    /**
     * Only "=", "!=" and "in" are matched here, as text compared in memory, and any other operator
     * throws, while the platform's filter also takes comparison operators such as ">" and "<" and
     * is compared by the database by field type.
     */
    private boolean compare(Object actual) {
        String a = Values.norm(actual);
        switch (op) {
            case "=":
                return Objects.equals(a, Values.norm(value));
            case "!=":
                return !Objects.equals(a, Values.norm(value));
            case "in":
                return values().contains(a);
            default:
                throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    private Set<String> values() {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        Set<String> set = new HashSet<>();
        for (Object item : items) {
            set.add(Values.norm(item));
        }
        return set;
    }
}

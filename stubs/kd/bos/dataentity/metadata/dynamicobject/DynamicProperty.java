// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Values;

/** A field of a type: a simple value, locale text, a reference to an entity, or an entry of rows. */
public class DynamicProperty implements IDataEntityProperty {
    public enum Kind { TEXT, LONG, INT, DECIMAL, BOOL, DATE, LOCALE, REF, ENTRY }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private DynamicObjectType entryType;
    int ordinal;

    public DynamicProperty(String name, Kind kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isEntry() {
        return kind == Kind.ENTRY;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** The column that stores the field: f<name>, f<name>id for a reference. */
    public String getColumn() {
        return "id".equals(name) ? "fid" : "f" + name.toLowerCase() + (kind == Kind.REF ? "id" : "");
    }

    public Object defaultValue() {
        switch (kind) {
            case LONG: return 0L;
            case INT: return 0;
            case DECIMAL: return BigDecimal.ZERO;
            case BOOL: return Boolean.FALSE;
            case LOCALE: return new LocaleString();
            default: return null;
        }
    }

    /** Converts a value to this field's type, as the host does when a value of another type is set. */
    public Object convert(Object v) {
        switch (kind) {
            case LONG: return Values.toLong(v);
            case INT: return (int) Values.toLong(v);
            case DECIMAL: return Values.toDecimal(v);
            case BOOL: return Values.toBool(v);
            case DATE: return Values.toDate(v);
            case LOCALE: return LocaleString.of(v);
            case TEXT: return v == null || v instanceof String ? v : Values.norm(v);
            default: return v;
        }
    }

    /** Reads a stored column text back into this field's type. */
    public Object fromColumn(String text) {
        if (text == null) {
            return kind == Kind.REF || kind == Kind.TEXT || kind == Kind.DATE ? null : defaultValue();
        }
        if (kind == Kind.DATE) {
            return new Date(Long.parseLong(text));
        }
        return kind == Kind.REF ? Values.pkOf(text) : convert(text);
    }
}

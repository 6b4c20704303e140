// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** Conversions between the value types, and the normalised text that the store holds and filters compare. */
public class Values {

    /** Normalised text: numbers as integers or plain decimals, true/false as 1/0, a record by its pk. */
    public static String norm(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        String s = v.toString();
        return "true".equals(s) ? "1" : "false".equals(s) ? "0" : s;
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return new BigDecimal(norm(v)).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(norm(v));
    }

    public static boolean toBool(Object v) {
        String s = norm(v);
        return "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date || "".equals(v)) {
            return v == null || "".equals(v) ? null : (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v);
        }
    }

    /** A pk as the host gives it: a Long when numeric, else the text; 0, empty and null give null. */
    public static Object pkOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Map) {
            return pkOf(((Map<?, ?>) v).get("id"));
        }
        String s = norm(v);
        if (s == null || s.isEmpty() || "0".equals(s)) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }
}

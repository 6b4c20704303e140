// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Text by language; the current language's text is the value. */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** From text, from a {language: text} map, or from another locale text. */
    public static LocaleString of(Object v) {
        LocaleString ls = new LocaleString();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                ls.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else if (v != null) {
            ls.setLocaleValue(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString());
        }
        return ls;
    }

    public String getLocaleValue() {
        String lang = RequestContext.get().getLang().name();
        if (containsKey(lang)) {
            return get(lang);
        }
        return isEmpty() ? null : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}

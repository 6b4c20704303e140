// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a list: caption and value. */
public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.form.plugin.impt;

import java.util.Map;

/** The form imported into and the import's options (importtype "new" or "override"). */
public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option;

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.option = option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One row of an import file: its data and its row number. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}

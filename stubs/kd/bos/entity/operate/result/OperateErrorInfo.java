// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** An error of an operation, for a record (its pk and place in the batch) or for the whole batch (place -1). */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final int dataIndex;
    private final String message;

    /**
     * Unlike the platform, drops code, title, level.
     */
    public OperateErrorInfo(Object pkValue, int dataIndex, String errorCode, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataIndex = dataIndex;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}

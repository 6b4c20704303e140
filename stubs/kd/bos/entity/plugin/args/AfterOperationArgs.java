// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /** Narrows the records counted as done. */
    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}

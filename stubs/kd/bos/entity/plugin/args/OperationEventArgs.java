// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation key and the batch's records, given to each transaction event. */
public class OperationEventArgs {
    private final String operationKey;
    protected DynamicObject[] dataEntities;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}

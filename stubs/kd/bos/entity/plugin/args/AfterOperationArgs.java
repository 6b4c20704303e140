// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationEventArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** Narrows the records counted as done. */
    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}

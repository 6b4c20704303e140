// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationEventArgs {
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}

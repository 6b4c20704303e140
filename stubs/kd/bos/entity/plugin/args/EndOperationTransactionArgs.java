// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationEventArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}

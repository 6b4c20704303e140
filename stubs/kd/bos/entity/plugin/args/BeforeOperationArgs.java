// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationEventArgs {
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/** An operation plug-in; the operation service calls its events in order. */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    protected OperationContext operationContext;
    private OperateOption option;

    /** Called by the operation service before the events. */
    public void initialize(MainEntityType billEntityType, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}

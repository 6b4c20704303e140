// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an operation: the pks done and every error. */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }
}

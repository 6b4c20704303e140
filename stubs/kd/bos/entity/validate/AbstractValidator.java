// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** A validator of an operation's batch; errors record the record's pk and place. */
public abstract class AbstractValidator {
    protected String entityKey;
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation service before validate(). */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
            ExtendedDataEntity[] dataEntities) {
        if (this.entityKey == null) {
            this.entityKey = entityKey;
        }
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationErrorInfo("", dataEntity == null ? null : dataEntity.getDataEntity().getPkValue(),
                dataEntity == null ? -1 : dataEntity.getDataEntityIndex(), 0, "", operationName, message, ErrorLevel.Error));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }
}

// Stand-in for the host platform: base class of operation validators
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private ValidateContext validateContext;

    /**
     * Called by the host before validate().
     */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
                           ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.validateContext = validateContext;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, message);
    }

    // 每种信息都阻止该行继续操作
    private void addError(ExtendedDataEntity dataEntity, String message) {
        validateContext.getValidateResults().addError(dataEntity.getDataEntityIndex(), message);
    }
}

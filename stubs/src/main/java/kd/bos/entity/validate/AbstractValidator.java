package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host's validator base. The host sets the data entities (the bills, or the rows
 * of the entry named by getEntityKey()), the operation and the result; an error message on a
 * bill or any of its rows keeps that bill out of the operation.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operateType;
    private OperateOption option;
    private OperationResult result;

    /** Called by the host before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String operateType, OperateOption option,
                           OperationResult result) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option;
        this.result = result;
    }

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getEntityKey() {
        return null;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(dataEntity.getBillPkId());
        info.setMessage(message);
        info.setLevel(level);
        info.setTitle(getClass().getSimpleName());
        result.getAllErrorInfo().add(info);
    }
}

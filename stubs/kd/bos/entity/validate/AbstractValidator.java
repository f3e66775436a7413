/*
 * Stand-in for the business platform's validator base: the host hands it the entities, the operation key, the entity
 * key and the operation's option (the same object the plug-ins see), calls validate(), and collects its messages.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected OperateOption option;
    private final List<OperateErrorInfo> messages = new ArrayList<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The operation's display name from the metadata ("name"), else its key. */
    public String getOperationName() {
        MainEntityType.Operation operation = EntityMetadataCache.getDataEntityType(entityKey).getOperations().get(operateKey);
        return operation == null || operation.name == null ? operateKey : operation.name;
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(entity.getBillPkId(), entity.getBillNo(), level, message);
        info.setDataEntityIndex(entity.getDataEntityIndex());
        messages.add(info);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }
}

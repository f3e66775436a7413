/*
 * Stand-in for the business platform's operation service: runs one operation of an entity as the platform does,
 * with the plug-ins and validators its metadata registers (see DESIGN.md, "The host stand-in").
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cash.CashManagementService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ReferenceCheckValidator;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Runs an operation in a fixed order of plug-in events. Plug-ins are created by class name and
 * share one result. The order is prepare, add validators, initialize, validation,
 * before-transaction (which may cancel), then a transaction that deletes, sets a status field or
 * saves, then after-transaction and return. An entity with a validator message is dropped, unless
 * the message is a warning and the `ignorewarn` variable is "true". An interaction exception ends
 * the run with the interaction recorded on the result.
 */
public class OperationServiceHelper {

    /** Runs the operation on the entities with these ids, loaded with all their fields. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        if (ids instanceof DynamicObject[]) {
            return executeOperate(operationKey, entityNumber, (DynamicObject[]) ids, option);
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.load(entityNumber, new QFilter[] {new QFilter("id", "in", ids)}, null, 0)) {
            byId.put(obj.getLong("id"), obj);
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = byId.get(Long.valueOf(String.valueOf(id)));
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }

    /** Runs the operation on these data entities. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        MainEntityType.Operation operation = type.getOperations().get(operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("Entity " + entityNumber + " has no operation " + operationKey);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : operation.plugins) {
            AbstractOperationServicePlugIn plugin = newInstance(name);
            plugin.setContext(type, operationKey, opOption, result);
            plugins.add(plugin);
        }
        DynamicObject[] entities = dataEntities;
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(entities);
            plugins.forEach(p -> p.onAddValidators(addValidators));
            List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
            for (String name : operation.validators) {
                validators.add(newInstance(name));
            }
            if ("delete".equals(operation.type) && type.isRefCheck()) {
                validators.add(new ReferenceCheckValidator());
            }
            plugins.forEach(p -> p.initialize(new InitOperationArgs(operationKey, dataEntities)));
            List<ExtendedDataEntity> valid = validate(entityNumber, operationKey, opOption, entities, validators, result);
            if (valid.isEmpty()) {
                return finish(plugins, operationKey, new DynamicObject[0], result);
            }
            entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, entities, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setCancelled(true);
                    result.setMessage(before.getCancelMessage());
                    return finish(plugins, operationKey, entities, result);
                }
            }
            entities = before.getDataEntities() != entities ? before.getDataEntities()
                : valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            assignIds(entities);
            runTransaction(plugins, operation, operationKey, entityNumber, entities);
            for (DynamicObject entity : entities) {
                result.getSuccessPkIds().add(entity.getPkValue());
            }
            // Success is false if any recorded message is above warning level, even when other
            // entities passed validation and were saved.
            result.setSuccess(result.getAllErrorInfo().stream().noneMatch(m -> m.getLevel() != ErrorLevel.Warning));
            AfterOperationArgs after = new AfterOperationArgs(operationKey, entities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            return finish(plugins, operationKey, entities, result);
        } catch (KDInteractionException e) {
            result.setInteraction(e.getSponsor(), e.getInteractionContext() == null ? null : e.getInteractionContext().getCustShowFormId(),
                e.getInteractionContext() == null ? new HashMap<>() : new HashMap<>(e.getInteractionContext().getCustShowParameter()));
            return result;
        }
    }

    private static List<ExtendedDataEntity> validate(String entityNumber, String operationKey, OperateOption option,
        DynamicObject[] entities, List<AbstractValidator> validators, OperationResult result) {
        boolean ignoreWarn = "true".equals(option.getVariables().get("ignorewarn"));
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < entities.length; i++) {
            valid.add(new ExtendedDataEntity(entities[i], i));
        }
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setContext(entityNumber, operationKey, option, valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (OperateErrorInfo message : validator.getMessages()) {
                result.getAllErrorInfo().add(message);
                if (message.getLevel() != ErrorLevel.Warning || !ignoreWarn) {
                    valid.removeIf(e -> e.getDataEntityIndex() == message.getDataEntityIndex());
                }
            }
        }
        return valid;
    }

    private static void assignIds(DynamicObject[] entities) {
        for (DynamicObject entity : entities) {
            if (entity.getLong("id") == 0L) {
                entity.set("id", StandInDatabase.nextIds(1)[0]);
            }
        }
    }

    private static void runTransaction(List<AbstractOperationServicePlugIn> plugins, MainEntityType.Operation operation,
        String operationKey, String entityNumber, DynamicObject[] entities) {
        StandInDatabase.begin();
        boolean rollback = true;
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, entities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            DynamicObject[] current = begin.getDataEntities();
            // Only the delete and status types get their own handling; any other type just saves.
            // Entities are saved again after `endOperationTransaction`, so plug-in changes made
            // there are kept.
            switch (begin.isCancelOperation() ? "cancelled" : operation.type) {
                case "cancelled":
                    break;
                case "delete":
                    EntityStore.delete(entityNumber, Arrays.stream(current).map(DynamicObject::getPkValue).toArray());
                    break;
                case "status":
                    for (DynamicObject entity : current) {
                        entity.set(operation.field, operation.value);
                    }
                    EntityStore.save(current);
                    break;
                default:
                    EntityStore.save(current);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, current);
            plugins.forEach(p -> p.endOperationTransaction(end));
            if (!"delete".equals(operation.type) && !begin.isCancelOperation()) {
                EntityStore.save(current);
            }
            if (operation.pushandsave && !begin.isCancelOperation()) {
                CashManagementService.receivePayBills(entityNumber,
                    Arrays.stream(current).map(e -> e.getString("billno")).collect(Collectors.toList()));
            }
            rollback = false;
        } catch (RuntimeException e) {
            RollbackOperationArgs args = new RollbackOperationArgs(operationKey, entities);
            plugins.forEach(p -> p.rollbackOperation(args));
            throw e;
        } finally {
            StandInDatabase.end(rollback);
        }
    }

    private static OperationResult finish(List<AbstractOperationServicePlugIn> plugins, String operationKey, DynamicObject[] entities,
        OperationResult result) {
        ReturnOperationArgs args = new ReturnOperationArgs(operationKey, entities, result);
        plugins.forEach(p -> p.onReturnOperation(args));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}

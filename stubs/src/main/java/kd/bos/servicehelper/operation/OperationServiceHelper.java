/*
 * Class names for one entity/key are split at run time into validators and plug-ins by instance
 * type. Failures are tracked by pk, so bills that share a pk are dropped together. A cancel in the
 * before step returns without touching the store. A cancel or a runtime exception inside the
 * transaction restores the snapshot taken before it.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;

/**
 * Stand-in for the host running an operation on bills. The plug-ins and validators registered
 * for entity + operation run in the host's order: onPreparePropertys, onAddValidators, the
 * validators (a bill with an error is dropped), beforeExecuteOperationTransaction,
 * beginOperationTransaction, the operation's data effect, endOperationTransaction (a failure in
 * the transaction rolls the store back), afterExecuteOperationTransaction.
 * Data effect by operation type: save and statusconvert store; submit, audit and unaudit set
 * billstatus B, C, A and store; delete removes; bizvalid takes a change bill into effect (its
 * change model's take-effect, ChangeModelHelper.takeEffect) and stores it; other types leave the
 * store alone. The type is the operation's key unless registered otherwise.
 */
public class OperationServiceHelper {
    private static final Map<String, List<String>> PLUGINS = new LinkedHashMap<>();
    private static final Map<String, String> TYPES = new LinkedHashMap<>();
    private static final Map<String, String> STATUS = new LinkedHashMap<>();

    static {
        STATUS.put("submit", "B");
        STATUS.put("audit", "C");
        STATUS.put("unaudit", "A");
    }

    /** Registers plug-in or validator classes (by name) for an operation of an entity, in running order. */
    public static void register(String entityNumber, String operationKey, String operationType, List<String> classNames) {
        PLUGINS.put(entityNumber + "/" + operationKey, new ArrayList<>(classNames));
        TYPES.put(entityNumber + "/" + operationKey, operationType == null ? operationKey : operationType);
    }

    public static void clearRegistrations() {
        PLUGINS.clear();
        TYPES.clear();
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Host.get(entityNumber, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        String key = entityNumber + "/" + operationKey;
        String type = TYPES.getOrDefault(key, operationKey);
        Host.record("OperationServiceHelper.executeOperate", operationKey, entityNumber,
                Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operateMeta = new LinkedHashMap<>();
        operateMeta.put("key", operationKey);
        operateMeta.put("type", type);
        operateMeta.put("name", operationKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : PLUGINS.getOrDefault(key, new ArrayList<>())) {
            Object created = TypesContainer.createInstance(className);
            if (created instanceof AbstractValidator) {
                validators.add((AbstractValidator) created);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) created;
                plugin.initialize(entityType, operateMeta, operateOption, result);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugins.forEach(plugin -> plugin.onAddValidators(addValidators));

        // Any Error or FatalError entry on the result marks its pk as failed, including entries a
        // plug-in added before validation. Warnings leave the bill in.
        Set<Object> failed = validate(validators, bills, operationKey, type, operateOption, result);
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed.contains(bills[i].getPkValue())) {
                valid.add(new ExtendedDataEntity(bills[i], i, 0));
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return fail(result, before.getCancelMessage());
            }
        }
        DynamicObject[] entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Map<String, Map<Long, DynamicObject>> snapshot = Host.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, entities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    Host.restore(snapshot);
                    return fail(result, null);
                }
            }
            effect(type, entityNumber, entities);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, entities);
            plugins.forEach(plugin -> plugin.endOperationTransaction(end));
        } catch (RuntimeException e) {
            Host.restore(snapshot);
            return fail(result, e.getMessage());
        }
        for (DynamicObject entity : entities) {
            result.getSuccessPkIds().add(entity.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, entities);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        return result;
    }

    /** Runs each validator on the bills or, when it names an entry, on their rows; answers the pks of the bills with errors. */
    private static Set<Object> validate(List<AbstractValidator> validators, DynamicObject[] bills, String operationKey, String type,
                                        OperateOption option, OperationResult result) {
        for (AbstractValidator validator : validators) {
            List<ExtendedDataEntity> entities = new ArrayList<>();
            for (int i = 0; i < bills.length; i++) {
                String entry = validator.getEntityKey();
                if (entry == null || entry.isEmpty() || entry.equals(bills[i].getDataEntityType().getName())) {
                    entities.add(new ExtendedDataEntity(bills[i], i, 0));
                } else {
                    List<DynamicObject> rows = bills[i].getDynamicObjectCollection(entry);
                    for (int r = 0; r < rows.size(); r++) {
                        entities.add(new ExtendedDataEntity(rows.get(r), bills[i], i, r));
                    }
                }
            }
            validator.initialize(entities.toArray(new ExtendedDataEntity[0]), operationKey, type, option, result);
            validator.validate();
        }
        Set<Object> failed = new HashSet<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                failed.add(info.getPkValue());
            }
        }
        return failed;
    }

    private static void effect(String type, String entityNumber, DynamicObject[] entities) {
        for (DynamicObject bill : entities) {
            if ("delete".equals(type)) {
                Host.delete(entityNumber, bill.getPkValue());
            } else if ("save".equals(type) || "statusconvert".equals(type) || STATUS.containsKey(type)) {
                if (STATUS.containsKey(type)) {
                    bill.set("billstatus", STATUS.get(type));
                }
                Host.save(bill);
            } else if ("bizvalid".equals(type)) {
                ChangeModelHelper.takeEffect(bill);
                Host.save(bill);
            }
        }
    }

    /**
     * fail clears successPkIds, so a cancel or rollback reports no saved bill, even for bills the
     * effect had already reached.
     */
    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getSuccessPkIds().clear();
        return result;
    }
}

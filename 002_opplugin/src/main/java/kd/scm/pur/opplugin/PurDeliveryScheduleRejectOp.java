/*
 * Rejects delivery schedule rows and writes back the promise. Before the transaction, it stores
 * the primary keys of the entities that passed validation as a JSON list in the operation option
 * "deliveryScheduleSuccessRows". At transaction begin it sets ismeets to false on every material
 * row. At transaction end it reads the keys back into a set and passes them, with the data
 * entities and false, to PurDeliveryScheduleHelper.promiseWriteBackScheduleQty. The option
 * variable is the only state carried between these events, so the end step relies on the
 * before-transaction step having run.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.pur.business.PurDeliveryScheduleHelper;

public final class PurDeliveryScheduleRejectOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        fieldKeys.add("deliverydate");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
        fieldKeys.add("promisedate");
        fieldKeys.add("promisestatus");
        fieldKeys.add("ismeets");
        fieldKeys.add("srcentryid");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Adds nothing beyond what the base class adds.
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 获取有效行id集合
        final List<Long> entryIds = new ArrayList<>(8);
        for (final ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
            final DynamicObject row = extendedDataEntity.getDataEntity();
            // Each primary key must be a Long, or the cast throws ClassCastException.
            entryIds.add((Long) row.getPkValue());
        }
        // 将有效行行id集合，放入参数选项，传递到结束事务
        this.getOption().setVariableValue("deliveryScheduleSuccessRows", SerializationUtils.toJsonString(entryIds));
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] bills = e.getDataEntities();

        for (final DynamicObject bill : bills) {
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (final DynamicObject row : rows) {
                // Applied to every row of every bill passed to the transaction, not only to the
                // recorded valid keys.
                row.set("ismeets", Boolean.FALSE);
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String deliveryScheduleSuccessRows = this.getOption().getVariableValue("deliveryScheduleSuccessRows");
        final Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
        // A missing or empty option gives an empty set; keys 11, 12 and 11 in the list become the
        // set {11, 12}.
        if (!StringUtils.isEmpty(deliveryScheduleSuccessRows)) {
            entryPrimaryKeyValues.addAll(SerializationUtils.fromJsonStringToList(deliveryScheduleSuccessRows, Long.class));
        }

        // 回写承诺
        PurDeliveryScheduleHelper.promiseWriteBackScheduleQty(e.getDataEntities(), entryPrimaryKeyValues, Boolean.FALSE);
    }
}

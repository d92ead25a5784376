/*
 * Row-closes delivery schedule rows and writes back scheduled quantities. Before the transaction,
 * it records the primary keys of the entities that passed validation as a JSON list in the option
 * "deliveryScheduleSuccessRows". At transaction end, it reads them back into a set and calls
 * PurDeliveryScheduleHelper.writeBackScheduleQty with the data entities and true. Unlike the
 * reject operation, it changes no row field itself.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.pur.business.PurDeliveryScheduleHelper;

public final class PurDeliveryScheduleRowCloseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        // Order and source links, entry status and promise fields are loaded for use by the
        // write-back at transaction end.
        fieldKeys.add("poentryid");
        fieldKeys.add("pobillid");
        fieldKeys.add("srcentryid");
        fieldKeys.add("srcbillid");
        fieldKeys.add("entrystatus");
        fieldKeys.add("promisestatus");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 获取有效行id集合
        final List<Long> entryIds = new ArrayList<>(8);
        for (final ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
            final DynamicObject row = extendedDataEntity.getDataEntity();
            // As in the reject operation, each key must be a Long or the cast fails.
            entryIds.add((Long) row.getPkValue());
        }
        // 将有效行行id集合，放入参数选项，传递到结束事务
        this.getOption().setVariableValue("deliveryScheduleSuccessRows", SerializationUtils.toJsonString(entryIds));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String deliveryScheduleSuccessRows = this.getOption().getVariableValue("deliveryScheduleSuccessRows");
        final Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
        // With no recorded keys, the helper receives an empty set rather than null.
        if (!StringUtils.isEmpty(deliveryScheduleSuccessRows)) {
            entryPrimaryKeyValues.addAll(SerializationUtils.fromJsonStringToList(deliveryScheduleSuccessRows, Long.class));
        }

        // 回写排程数量
        PurDeliveryScheduleHelper.writeBackScheduleQty(e.getDataEntities(), entryPrimaryKeyValues, Boolean.TRUE);
    }
}

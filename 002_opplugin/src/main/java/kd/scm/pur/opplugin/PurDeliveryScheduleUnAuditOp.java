/*
 * Clears the supplier promise data on each material row when a delivery schedule is un-audited.
 * onPreparePropertys loads the five promise fields so that they are present on the rows.
 * beginOperationTransaction then resets those fields inside the operation transaction.
 */
package kd.scm.pur.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 采购交货计划单反审核插件
 */
public final class PurDeliveryScheduleUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("promisestatus");// 承诺状态
        fieldKeys.add("promiseqty");// 承诺数量
        fieldKeys.add("promisedate");// 承诺日期
        fieldKeys.add("supplierremark");// 供应商备注
        fieldKeys.add("estimateddeliverydate");// 预计交货日期
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //清空供货计划信息
        for (DynamicObject bill : e.getDataEntities()) {
            // The properties are looked up once per bill from the row type and reused for every
            // row of that bill.
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            //承诺状态字段
            DynamicProperty promisestatusPro = rows.getDynamicObjectType().getProperty("promisestatus");
            //承诺数量字段
            DynamicProperty promiseqtyPro = rows.getDynamicObjectType().getProperty("promiseqty");
            //承诺日期字段
            DynamicProperty promisedatePro = rows.getDynamicObjectType().getProperty("promisedate");
            //供应商备注字段
            DynamicProperty supplierremarkPro = rows.getDynamicObjectType().getProperty("supplierremark");
            //预计交货日期字段
            DynamicProperty estimateddeliverydatePro = rows.getDynamicObjectType().getProperty("estimateddeliverydate");
            for (DynamicObject row : rows) {
                //清空供货计划信息
                if (promisestatusPro != null) {
                    // The text fields get an empty string, the promised quantity gets 0 and the
                    // two date fields get null.
                    promisestatusPro.setValue(row, "");
                }
                if (promiseqtyPro != null) {
                    promiseqtyPro.setValue(row, 0);
                }
                if (promisedatePro != null) {
                    promisedatePro.setValue(row, null);
                }
                if (supplierremarkPro != null) {
                    supplierremarkPro.setValue(row, "");
                }
                if (estimateddeliverydatePro != null) {
                    estimateddeliverydatePro.setValue(row, null);
                }
            }
        }

    }

}

/*
 * Audits purchase check bills. Before the transaction commits, each bill's confirmation status is
 * set to "A". At transaction end, the difference between the actual and the planned deducted tax
 * amount on every material entry is summed per order entry and per source entry, with the source
 * totals split by source bill type. Each non-empty map then goes to BatchCheckUtil: return,
 * instock and receipt source bills first, the purchase order last. After the transaction, the
 * audited bills go to the shared data-handle service under the "purcheckaudit" key;
 * onPreparePropertys lists every field these steps read or write so the framework loads them.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.util.BatchCheckUtil;

public class PurCheckAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.actchecktaxamount");
        e.getFieldKeys().add("materialentry.taxamount");
        e.getFieldKeys().add("materialentry.srcbilltype");
    }

    @Override
   public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject obj : bills) {
            // Runs inside the transaction for every bill in the batch, so the status change is
            // saved together with the audit write-backs.
            obj.set("cfmstatus", "A");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {

        DynamicObject[] bills = args.getDataEntities();
        // Four maps keyed by entry id: the order map holds one running total per poentryid, the
        // other three one total per srcentryid of their source bill type; 1024 is only an initial
        // capacity.
        Map<String, BigDecimal> orderEntryId_diffAmtMap = new HashMap<>(1024);
        Map<String, BigDecimal> instockEntryId_diffAmtMap = new HashMap<>(1024);
        Map<String, BigDecimal> returnEntryId_diffAmtMap = new HashMap<>(1024);
        Map<String, BigDecimal> receiveEntryId_diffAmtMap = new HashMap<>(1024);
        String orderEntryId = null;
        String srcEntryId = null;
        String srcBillType = null;
        // diffAmt is reassigned on every row before it is used, so no value carries over from one
        // row to the next.
        BigDecimal diffAmt = BigDecimal.ZERO;
        for (DynamicObject obj : bills) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                orderEntryId = entry.getString("poentryid");
                srcEntryId = entry.getString("srcentryid");
               // 订单的差异金额：实际核减金额-核减金额，按订单分录累加
               diffAmt=entry.getBigDecimal("actchecktaxamount").subtract(entry.getBigDecimal("taxamount"));
                // Two rows of the same order entry with differences 20 and -5 leave 15 stored
                // under that poentryid.
                BigDecimal oldDiffAmt=orderEntryId_diffAmtMap.get(orderEntryId);
                if(null!=oldDiffAmt) {
                    orderEntryId_diffAmtMap.put(orderEntryId, oldDiffAmt.add(diffAmt));
                }
                else {
                    orderEntryId_diffAmtMap.put(orderEntryId, diffAmt);
                }
               
               // 实际核减金额为负时，源单的差异金额取核减金额-实际核减金额
               if (entry.getBigDecimal("actchecktaxamount").compareTo(BigDecimal.ZERO) < 0) {

                    diffAmt = entry.getBigDecimal("taxamount").subtract(entry.getBigDecimal("actchecktaxamount"));
                }

                // The three checks compare against distinct constants, so a row feeds at most one
                // source map.
                srcBillType = entry.getString("srcbilltype");
                if ("pur_return".equals(srcBillType)) {

                    // Source differences add up per source entry id, as the order's do. Rows with
                    // any other srcbilltype go to no source map.
                    returnEntryId_diffAmtMap.merge(srcEntryId, diffAmt, BigDecimal::add);
                }
                if ("pur_instock".equals(srcBillType)) {

                    instockEntryId_diffAmtMap.merge(srcEntryId, diffAmt, BigDecimal::add);
                }
                if ("pur_receipt".equals(srcBillType)) {

                    receiveEntryId_diffAmtMap.merge(srcEntryId, diffAmt, BigDecimal::add);
                }
            }
        }
        // Empty maps are skipped, so a batch with no rows of a given source type triggers no
        // write-back for that type.
        if (returnEntryId_diffAmtMap.size() > 0) {
            //回写退货通知单核减金额、差异金额
            BatchCheckUtil.writeBackSrcBill(returnEntryId_diffAmtMap, "pur_return", "audit");
        }

        if (instockEntryId_diffAmtMap.size() > 0) {
            //回写入库单核减金额、差异金额......
            BatchCheckUtil.writeBackSrcBill(instockEntryId_diffAmtMap, "pur_instock", "audit");
        }

        if (receiveEntryId_diffAmtMap.size() > 0) {
            //回写收料单核减金额、差异金额......
            BatchCheckUtil.writeBackSrcBill(receiveEntryId_diffAmtMap, "pur_receipt", "audit");
        }
        // The order totals are written back after all three source bill types have been handled.
        if (orderEntryId_diffAmtMap.size() > 0) {
            //回写源订单核减金额、差异金额......
            BatchCheckUtil.writeBackSrcOrderBill(orderEntryId_diffAmtMap, "audit");
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Runs after the transaction, with the same data entities the audit worked on.
        ScDataHandleServiceHelper.executeHandle("purcheckaudit", args.getDataEntities());
    }

}

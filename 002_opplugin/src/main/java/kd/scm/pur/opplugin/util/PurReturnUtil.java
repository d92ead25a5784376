/*
 * Writes purchase return bills back to other bills: the confirm status of the refund applications
 * their rows came from, and the returned quantity on the order rows they point at. Both methods
 * gather ids from the materialentry rows and return at once when none are found. They then load
 * only the fields they change and save through SRMStoreDataTraceHelper.saveStoreData.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Helpers that write purchase return (退货) in-stock bills back to their refund applications and
 * purchase orders.
 */
public class PurReturnUtil {

    /**
     * Used only by writeBackPoSumReturnQty, to log each changed order row as pk:newQty.
     */
    private static Log log = LogFactory.getLog("PurReturnUtil");
    private static final String REFUND_APPLY = "pm_purrefundapplybill";

    /**
     * 回写退货申请单确认状态: the refund applications the rows come from (srcbilltype
     * pm_purrefundapplybill, srcbillid) get the status in cfmstatus ("F" on audit, "G" on unaudit).
     */
    public static void writeBackRefundApplyConfirmStatus(DynamicObject[] objs, String status) {
        Set<String> applyIds = new HashSet<>();
        for (DynamicObject obj : objs) {
            for (DynamicObject entry : obj.getDynamicObjectCollection("materialentry")) {
                if (REFUND_APPLY.equals(entry.getString("srcbilltype"))) {
                    applyIds.add(entry.getString("srcbillid"));
                }
            }
        }
        // No row comes from a refund application, so nothing is loaded or saved.
        if (applyIds.isEmpty()) {
            return;
        }
        DynamicObject[] applyDyns = BusinessDataServiceHelper.load(REFUND_APPLY, "cfmstatus",
                new QFilter[]{new QFilter("id", "in", applyIds)});
        for (DynamicObject applyDyn : applyDyns) {
            // Every loaded application takes the same status, whatever it held before.
            applyDyn.set("cfmstatus", status);
        }
        SRMStoreDataTraceHelper.saveStoreData(applyDyns);
    }

    /**
     * 写回采购订单已退货数量 (suminstockretqty), as PurRequestUtil.writeBackPoSumreturnReqQty does for
     * the request quantity: the |qty| of the rows on one order row (poentryid) is added or taken off.
     */
    public static void writeBackPoSumReturnQty(DynamicObject[] objs, boolean add) {
        // poIdSet feeds the order load filter, while the map sums quantities per order row.
        Set<String> poIdSet = new HashSet<>();
        Map<String, BigDecimal> poEntryIdQtyMap = new HashMap<>();
        for (DynamicObject obj : objs) {
            for (DynamicObject entry : obj.getDynamicObjectCollection("materialentry")) {
                if (!entry.getString("poentryid").isEmpty()) {
                    poIdSet.add(entry.getString("pobillid"));
                    // Quantities are summed as absolute values: rows of -3 and 2 on one order row
                    // give 5.
                    poEntryIdQtyMap.merge(entry.getString("poentryid"), entry.getBigDecimal("qty").abs(), BigDecimal::add);
                }
            }
        }
        if (poIdSet.isEmpty()) {
            return;
        }
        // The filter is by order bill, so every row of those orders is loaded, and only rows found
        // in the map change below.
        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order",
                "materialentry.suminstockretqty,materialentry.poentryid,materialentry.pobillid", new QFilter[]{new QFilter("materialentry.pobillid", "in", poIdSet)});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : poDyns) {
            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                // poentryid is read through String.valueOf so it matches the map's string keys.
                BigDecimal returnQty = poEntryIdQtyMap.get(String.valueOf(entry.get("poentryid")));
                if (returnQty != null) {
                    BigDecimal oldQty = entry.getBigDecimal("suminstockretqty");
                    // Nothing floors the result: with 4 stored and 5 taken off, the row gets -1.
                    BigDecimal newQty = add ? oldQty.add(returnQty) : oldQty.subtract(returnQty);
                    sb.append(entry.getPkValue()).append(":").append(newQty);
                    entry.set("suminstockretqty", newQty);
                }
            }
        }
        if (sb.length() > 0) {
            log.info(sb.toString());
        }
        // All loaded orders are saved, whether or not any of their rows changed.
        SRMStoreDataTraceHelper.saveStoreData(poDyns);
    }
}

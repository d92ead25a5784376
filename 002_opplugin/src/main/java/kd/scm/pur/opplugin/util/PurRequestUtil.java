/*
 * Adjusts the running returned-request quantity (sumreturnreqqty) on purchase order entries, based
 * on material entries of the given bills whose source is a refund apply bill. Quantities are
 * summed per poentryid, the referenced orders are loaded, each order entry's total is raised or
 * lowered depending on add, and the loaded orders are passed to
 * SRMStoreDataTraceHelper.saveStoreData.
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

public class PurRequestUtil {

    private static Log log =  LogFactory.getLog("PurRequestUtil");
    /**
     * 回写已退货申请数量
     * @param objs
     * @param add
     */
    public static void writeBackPoSumreturnReqQty(DynamicObject[] objs, boolean add) {
        // Only entries whose srcbilltype is pm_purrefundapplybill contribute; all other entries
        // are ignored.
        Set<String> poIdSet = new HashSet<>();
        Map<String, BigDecimal> poEntryIdReturnReqQtyMap = new HashMap<>();
        for (DynamicObject obj : objs) {
            for (DynamicObject entry : obj.getDynamicObjectCollection("materialentry")) {
                if ("pm_purrefundapplybill".equals(entry.getString("srcbilltype"))) {
                    poIdSet.add(entry.getString("pobillid"));
                    // Keyed by poentryid; entries that share a poentryid add up. The absolute value
                    // is used, so the request qty's sign does not matter.
                    poEntryIdReturnReqQtyMap.merge(entry.getString("poentryid"), entry.getBigDecimal("qty").abs(), BigDecimal::add);
                }
            }
        }
        // Loads only the three fields needed, for orders whose entries carry one of the collected
        // pobillid values.
        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order",
                "materialentry.sumreturnreqqty,materialentry.poentryid,materialentry.pobillid", new QFilter[]{new QFilter("materialentry.pobillid", "in", poIdSet)});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : poDyns) {
            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                BigDecimal oldSumReturnReqQty = entry.getBigDecimal("sumreturnreqqty");
                // For example, old 10 with qty -3 gives 13 on add and 7 on subtract.
                BigDecimal returnReqQty = poEntryIdReturnReqQtyMap.getOrDefault(String.valueOf(entry.get("poentryid")), BigDecimal.ZERO);
                BigDecimal newSumReturnReqQty;
                if(add){
                    newSumReturnReqQty = oldSumReturnReqQty.add(returnReqQty);
                }else{
                    newSumReturnReqQty = oldSumReturnReqQty.subtract(returnReqQty);
                }
                // The log text is each entry's pk and new total, appended one after another.
                sb.append(entry.getPkValue()).append(":").append(newSumReturnReqQty);
                entry.set("sumreturnreqqty", newSumReturnReqQty);
            }
        }
        if(sb.length() > 0){
            log.info(sb.toString());
        }
        // Every loaded order is passed for saving, including entries whose totals did not change.
        SRMStoreDataTraceHelper.saveStoreData(poDyns);
    }
}

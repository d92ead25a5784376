package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;

/**
 * 收货单保存前后处理. Receipts that come through an ERP joint channel (eas / xkcloud and not the mall
 * goods type: erpJoint) keep the order links and quantities the ERP keeps; the others are linked
 * to their orders and written back here.
 */
public class PurReceiptUtil {

    /** Before the save: each row pointing at an order row (poentryid) takes that order's number (pobillno). */
    public static void handleBeforeExecute(DynamicObject[] receipts, boolean erpJoint) {
        Set<String> poEntryIds = poEntryIds(receipts);
        if (erpJoint || poEntryIds.isEmpty()) {
            return;
        }
        Map<String, String> poBillNos = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "billno,materialentry.poentryid poentryid",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIds)})) {
            poBillNos.put(row.getString("poentryid"), row.getString("billno"));
        }
        for (DynamicObject receipt : receipts) {
            for (DynamicObject entry : receipt.getDynamicObjectCollection("materialentry")) {
                if (poBillNos.containsKey(entry.getString("poentryid"))) {
                    entry.set("pobillno", poBillNos.get(entry.getString("poentryid")));
                }
            }
        }
    }

    /**
     * After the save: stores the receipts as the operation left them (modifier, bizpartner). Unless
     * erpJoint, the order rows they point at get their received and receipt-returned quantities
     * (sumreceiptqty, sumrecretqty) summed again from all stored receipts, so saving twice counts
     * once, and the orders' logistic status scene runs.
     */
    public static void handleAfterExecute(DynamicObject[] receipts, boolean erpJoint) {
        SaveServiceHelper.save(receipts);
        Set<String> poEntryIds = poEntryIds(receipts);
        if (erpJoint || poEntryIds.isEmpty()) {
            return;
        }
        QFilter[] byPoEntry = new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIds)};
        Map<String, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_receipt", "isreturn,materialentry.poentryid poentryid,materialentry.qty qty", byPoEntry)) {
            String field = row.getBoolean("isreturn") ? "sumrecretqty" : "sumreceiptqty";
            sums.merge(row.getString("poentryid") + "/" + field, row.getBigDecimal("qty").abs(), BigDecimal::add);
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.sumreceiptqty,materialentry.sumrecretqty", byPoEntry);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                if (poEntryIds.contains(entry.getString("poentryid"))) {
                    for (String field : new String[]{"sumreceiptqty", "sumrecretqty"}) {
                        entry.set(field, sums.getOrDefault(entry.getString("poentryid") + "/" + field, BigDecimal.ZERO));
                    }
                }
            }
        }
        SaveServiceHelper.save(orders);
        ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderlogisticstatus", Arrays.asList(receipts), new HashMap<>(8));
    }

    private static Set<String> poEntryIds(DynamicObject[] receipts) {
        Set<String> poEntryIds = new HashSet<>();
        for (DynamicObject receipt : receipts) {
            for (DynamicObject entry : receipt.getDynamicObjectCollection("materialentry")) {
                if (!entry.getString("poentryid").isEmpty()) {
                    poEntryIds.add(entry.getString("poentryid"));
                }
            }
        }
        return poEntryIds;
    }
}

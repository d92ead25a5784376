package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the outside library's write-back of purchase in-stock bills to mall orders. The
 * chain is the project's (GenericEcInvoiceService): an in-stock row points at a purchase order row
 * (poentryid), whose srcbillid is the mall order (mal_order). Each mall order reached gets the
 * |qty| of its in-stock rows added to suminstockqty (named like the order's field).
 */
public class MalOrderWriteBackUtil {

    public static void writeBackMalOrder(DynamicObject[] instocks) {
        Map<String, BigDecimal> qtyByPoEntry = new HashMap<>();
        for (DynamicObject bill : instocks) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                if (!row.getString("poentryid").isEmpty()) {
                    qtyByPoEntry.merge(row.getString("poentryid"), row.getBigDecimal("qty").abs(), BigDecimal::add);
                }
            }
        }
        if (qtyByPoEntry.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> qtyByMalOrder = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.poentryid poentryid,materialentry.srcbillid srcbillid",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", qtyByPoEntry.keySet())})) {
            BigDecimal qty = qtyByPoEntry.get(row.getString("poentryid"));
            if (qty != null && row.getLong("srcbillid") != 0L) {
                qtyByMalOrder.merge(row.getLong("srcbillid"), qty, BigDecimal::add);
            }
        }
        if (qtyByMalOrder.isEmpty()) {
            return;
        }
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", "suminstockqty",
                new QFilter[]{new QFilter("id", "in", qtyByMalOrder.keySet())});
        for (DynamicObject malOrder : malOrders) {
            malOrder.set("suminstockqty", malOrder.getBigDecimal("suminstockqty").add(qtyByMalOrder.get(malOrder.getLong("id"))));
        }
        SaveServiceHelper.save(malOrders);
    }
}

package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the outside library's shared write-back of purchase in-stock and receipt bills to
 * their purchase orders. A bill row points at an order row through poentryid (the order row's own
 * poentryid, as the project's order queries match it); its |qty| is added to the order row's
 * cumulative quantity, or taken off for "delete" and "unaudit". The fields are those the project
 * reads on pur_order rows: pur_receipt -> sumreceiptqty (isreturn -> sumrecretqty), pur_instock ->
 * suminstockqty (businessdirect "return" -> suminstockretqty).
 */
public class ScmcUtil {

    public static void writeBackData(DynamicObject[] bills, String opKey) {
        boolean reverse = "delete".equals(opKey) || "unaudit".equals(opKey);
        Map<String, Map<String, BigDecimal>> qtys = new HashMap<>();
        for (DynamicObject bill : bills) {
            String field = orderField(bill);
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = row.getBigDecimal("qty").abs();
                if (!row.getString("poentryid").isEmpty()) {
                    qtys.computeIfAbsent(row.getString("poentryid"), k -> new HashMap<>())
                            .merge(field, reverse ? qty.negate() : qty, BigDecimal::add);
                }
            }
        }
        if (qtys.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.poentryid",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", qtys.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                qtys.getOrDefault(row.getString("poentryid"), new HashMap<>())
                        .forEach((field, qty) -> row.set(field, row.getBigDecimal(field).add(qty)));
            }
        }
        SaveServiceHelper.save(orders);
    }

    private static String orderField(DynamicObject bill) {
        if ("pur_receipt".equals(bill.getDataEntityType().getName())) {
            return bill.getBoolean("isreturn") ? "sumrecretqty" : "sumreceiptqty";
        }
        return "return".equals(bill.getString("businessdirect")) ? "suminstockretqty" : "suminstockqty";
    }
}

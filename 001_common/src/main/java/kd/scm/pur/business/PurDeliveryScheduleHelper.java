package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 交货计划回写采购订单。A delivery schedule points at a purchase-order entry through poentryid (or
 * srcentryid when made from the order) and carries qty and basicqty on its header and promiseqty
 * and promisebasicqty on its materialentry rows, the fields its operations load. The order entry (pur_order, materialentry) keeps the totals in
 * the project's sum* style: sumscheduleqty and sumschedulebaseqty (scheduled), sumpromiseqty and
 * sumpromisebaseqty (promised). The files name no entity for the schedule; it is taken as
 * pur_deliveryschedule.
 */
public class PurDeliveryScheduleHelper {

    static final String SUM_SCHEDULE_QTY = "sumscheduleqty";

    /**
     * 回写承诺数量: isAdd true adds the schedules' promised quantities, summed over their rows, to
     * their order entries, false takes them back.
     */
    public static void promiseWriteBackScheduleQty(DynamicObject[] bills, Set<Long> ids, Boolean isAdd) {
        writeBack(bills, ids, isAdd, true, "promiseqty", "sumpromiseqty", "promisebasicqty", "sumpromisebaseqty");
    }

    /** 回写排程数量: isClose true releases the schedules' quantities on their order entries, false occupies them again. */
    public static void writeBackScheduleQty(DynamicObject[] bills, Set<Long> ids, Boolean isClose) {
        writeBack(bills, ids, !isClose, false, "qty", SUM_SCHEDULE_QTY, "basicqty", "sumschedulebaseqty");
    }

    /**
     * For the bills whose pk is in ids; the fields come in pairs: schedule field (on the header, or
     * on the materialentry rows when fromRows), order entry field.
     */
    private static void writeBack(DynamicObject[] bills, Set<Long> ids, boolean add, boolean fromRows, String... fields) {
        Map<Long, BigDecimal[]> entryIdToQty = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            long entryId = bill.getLong("poentryid") != 0L ? bill.getLong("poentryid") : bill.getLong("srcentryid");
            if (ids.contains(bill.getPkValue()) && entryId != 0L) {
                BigDecimal[] sums = entryIdToQty.computeIfAbsent(entryId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                for (DynamicObject source : fromRows ? bill.getDynamicObjectCollection("materialentry") : Collections.singletonList(bill)) {
                    for (int i = 0; i < sums.length; i++) {
                        BigDecimal qty = source.getBigDecimal(fields[2 * i]);
                        sums[i] = sums[i].add(add ? qty : qty.negate());
                    }
                }
            }
        }
        if (entryIdToQty.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.id",
                new QFilter[]{new QFilter("materialentry.id", "in", entryIdToQty.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal[] sums = entryIdToQty.get(row.getLong("id"));
                for (int i = 0; sums != null && i < sums.length; i++) {
                    row.set(fields[2 * i + 1], row.getBigDecimal(fields[2 * i + 1]).add(sums[i]));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}

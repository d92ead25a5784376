package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 采购订单单据方法 (pur_order: billstatus, cfmstatus; entry materialentry: entrystatus, qty,
 * sumreceiptqty, sumrecretqty, and the scheduled quantity PurDeliveryScheduleHelper keeps).
 */
public final class PurOrderBillHelper {

    private PurOrderBillHelper() {
    }

    /**
     * 校验采购订单能否生成销售出库：order pk -> whether a sales out-stock may be made from it. The
     * order must be audited and confirmed by the supplier (cfmstatus B), and every chosen entry row
     * (every row when none is chosen) must be open (entrystatus not B, closed) with quantity not
     * yet received: qty - sumreceiptqty + sumrecretqty > 0. An order not found gets false.
     */
    public static Map<Long, Boolean> verifyCanSalOutStock(Map<Long, Collection<Long>> checkMap) {
        Map<Long, Boolean> result = new LinkedHashMap<>(checkMap.size());
        checkMap.keySet().forEach(id -> result.put(id, Boolean.FALSE));
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "billstatus,cfmstatus,materialentry.entrystatus,materialentry.qty,materialentry.sumreceiptqty,materialentry.sumrecretqty",
                new QFilter[]{new QFilter("id", "in", checkMap.keySet())});
        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            Collection<Long> entryIds = checkMap.get(id);
            boolean can = BillStatusEnum.AUDIT.getVal().equals(order.getString("billstatus"))
                    && "B".equals(order.getString("cfmstatus"));
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (can && (entryIds.isEmpty() || entryIds.contains(row.getLong("id")))) {
                    BigDecimal openQty = row.getBigDecimal("qty").subtract(row.getBigDecimal("sumreceiptqty"))
                            .add(row.getBigDecimal("sumrecretqty"));
                    can = !"B".equals(row.getString("entrystatus")) && openQty.signum() > 0;
                }
            }
            result.put(id, can);
        }
        return result;
    }

    /**
     * 校验来源订单行能否反关闭: true when the entry's scheduled quantity plus the quantity taken back
     * still fits the entry's quantity; false for an entry that is not found.
     */
    public static Map<Long, Boolean> verifySrcQtyCanUnClose(Map<Long, BigDecimal> srcEntryIdToQty) {
        Map<Long, DynamicObject> entries = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.id id,materialentry.qty qty,materialentry."
                + PurDeliveryScheduleHelper.SUM_SCHEDULE_QTY + " scheduleqty",
                new QFilter[]{new QFilter("materialentry.id", "in", srcEntryIdToQty.keySet())})) {
            entries.put(row.getLong("id"), row);
        }
        Map<Long, Boolean> canUnClose = new LinkedHashMap<>(8);
        srcEntryIdToQty.forEach((entryId, qty) -> {
            DynamicObject entry = entries.get(entryId);
            canUnClose.put(entryId, entry != null
                    && entry.getBigDecimal("scheduleqty").add(qty).compareTo(entry.getBigDecimal("qty")) <= 0);
        });
        return canUnClose;
    }
}

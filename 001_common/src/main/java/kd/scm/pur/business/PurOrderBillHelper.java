package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购订单校验。Order entries are pur_order materialentry rows; their scheduled quantity is kept by
 * PurDeliveryScheduleHelper.
 */
public class PurOrderBillHelper {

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

package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the outside library's check-bill write-backs. A check bill (pur_check) writes what it
 * checks onto the entries (materialentry) of its source bills (the entity named by srcbilltype, the
 * entry by srcentryid) and of the purchase orders (pur_order, by poentryid), and saves them. The
 * files name no target fields; the stand-in keeps them on the target entries as checkqty (核减数量),
 * checktaxamount (核减金额) and diffamt (差异金额).
 */
public class BatchCheckUtil {

    /**
     * Audit write-back of check differences by source entry id: diffamt and checktaxamount of each
     * entry of the source entity grow by the difference.
     */
    public static void writeBackSrcBill(Map<String, BigDecimal> entryIdToDiffAmt, String srcEntity, String operationKey) {
        Map<Long, BigDecimal[]> deltas = new HashMap<>();
        entryIdToDiffAmt.forEach((entryId, diffAmt) -> add(deltas, entryId, diffAmt, diffAmt));
        addToEntries(srcEntity, "materialentry", deltas, "diffamt", "checktaxamount");
    }

    /** The same write-back of differences onto purchase-order entries by entry id. */
    public static void writeBackSrcOrderBill(Map<String, BigDecimal> orderEntryIdToDiffAmt, String operationKey) {
        writeBackSrcBill(orderEntryIdToDiffAmt, "pur_order", operationKey);
    }

    /**
     * Each row of the entry adds its qty and taxamount to checkqty and checktaxamount of its source
     * entry (isAdd), or takes them back. The row's fields carry the suffix (qty1, srcbilltype1,
     * srcentryid1 on the sales entry); the operation key names the operation asking.
     */
    public static void writeBackSrcBill(DynamicObject[] bills, String entryKey, String suffix, String operationKey, boolean isAdd) {
        Map<String, Map<Long, BigDecimal[]>> bySrcEntity = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String srcEntity = row.getString("srcbilltype" + suffix);
                if (!srcEntity.isEmpty()) {
                    addRow(bySrcEntity.computeIfAbsent(srcEntity, k -> new HashMap<>()), row, "srcentryid" + suffix, suffix, isAdd);
                }
            }
        }
        bySrcEntity.forEach((srcEntity, deltas) -> addToEntries(srcEntity, "materialentry", deltas, "checkqty", "checktaxamount"));
    }

    /** Each row's qty and taxamount onto checkqty and checktaxamount of its order entry; taken back on "delete". */
    public static void writeBackPurOrder(DynamicObject[] bills, String entryKey, String suffix, String operationKey) {
        Map<Long, BigDecimal[]> deltas = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                addRow(deltas, row, "poentryid" + suffix, suffix, !"delete".equalsIgnoreCase(operationKey));
            }
        }
        addToEntries("pur_order", "materialentry", deltas, "checkqty", "checktaxamount");
    }

    private static void addRow(Map<Long, BigDecimal[]> deltas, DynamicObject row, String entryIdField, String suffix, boolean isAdd) {
        BigDecimal qty = row.getBigDecimal("qty" + suffix);
        BigDecimal taxAmount = row.getBigDecimal("taxamount" + suffix);
        add(deltas, row.getString(entryIdField), isAdd ? qty : qty.negate(), isAdd ? taxAmount : taxAmount.negate());
    }

    private static void add(Map<Long, BigDecimal[]> deltas, String entryId, BigDecimal... values) {
        if (entryId == null || Host.toLong(entryId) == 0L) {
            return;
        }
        BigDecimal[] sums = deltas.computeIfAbsent(Host.toLong(entryId), k -> new BigDecimal[values.length]);
        for (int i = 0; i < values.length; i++) {
            sums[i] = sums[i] == null ? values[i] : sums[i].add(values[i]);
        }
    }

    /**
     * Adds the values to the fields of the entry rows with these ids in the stored bills of the
     * entity and saves those bills (also used by RelateInvoiceWriteBackUtil).
     */
    public static void addToEntries(String entity, String entryKey, Map<Long, BigDecimal[]> deltas, String... fields) {
        if (deltas.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, entryKey + ".id",
                new QFilter[]{new QFilter(entryKey + ".id", "in", deltas.keySet())});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal[] values = deltas.get(row.getLong("id"));
                for (int i = 0; values != null && i < fields.length; i++) {
                    row.set(fields[i], row.getBigDecimal(fields[i]).add(values[i]));
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}

package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.BatchCheckUtil;

/**
 * Stand-in for the outside library's write-back from check bills to related invoices. The
 * related invoices are the pur_invoice bills whose entry entryentity1 comes from the same source
 * entry as a check row (srcentryid1 = the row's srcentryid), as the project links invoices to
 * source entries. Each check row's qty and taxamount are added (ADD_OP) to, or taken (DEL_OP)
 * from, checkqty1 and checktaxamount1 of those invoice rows (field names in the entry's suffix
 * style); "from" names the caller.
 */
public class RelateInvoiceWriteBackUtil {
    public static final String ADD_OP = "add";
    public static final String DEL_OP = "delete";

    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> checkBills, String op, String from) {
        BigDecimal sign = DEL_OP.equals(op) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        Map<Long, BigDecimal[]> bySrcEntry = new HashMap<>();
        for (DynamicObject bill : checkBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                long srcEntryId = Host.toLong(row.getString("srcentryid"));
                if (srcEntryId != 0L) {
                    BigDecimal[] sums = bySrcEntry.computeIfAbsent(srcEntryId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    sums[0] = sums[0].add(row.getBigDecimal("qty").multiply(sign));
                    sums[1] = sums[1].add(row.getBigDecimal("taxamount").multiply(sign));
                }
            }
        }
        Map<Long, BigDecimal[]> deltas = new HashMap<>();
        for (DynamicObject invoice : Host.all("pur_invoice")) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                BigDecimal[] sums = bySrcEntry.get(Host.toLong(row.getString("srcentryid1")));
                if (sums != null) {
                    deltas.put(row.getLong("id"), sums);
                }
            }
        }
        BatchCheckUtil.addToEntries("pur_invoice", "entryentity1", deltas, "checkqty1", "checktaxamount1");
    }
}

/*
 * Tests purchase in-stock audit, delete and unaudit against the Host store, checking write-backs
 * to purchase order 801, mall order 701 and refund apply bill 601. In these jobs, bill 1 behaves
 * as a normal in-stock and bill 2 as a return. orderQty reads one field of an order 801 row,
 * chosen by its poentryid. The tests also inspect the call list that Runner records under calls,
 * serialised to JSON text.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.JobOutput.assertNumber;
import static kd.scm.pur.opplugin.JobOutput.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

public class PurInstockOpTest {

    /**
     * Scans order 801's materialentry rows for the one whose poentryid matches and returns the
     * named decimal field. If no row matches, it fails with an AssertionError instead of returning
     * null. It is public and static so the receipt tests can reuse it.
     */
    public static BigDecimal orderQty(long poEntryId, String field) {
        for (DynamicObject row : Host.get("pur_order", 801L).getDynamicObjectCollection("materialentry")) {
            if (row.getLong("poentryid") == poEntryId) {
                return row.getBigDecimal(field);
            }
        }
        throw new AssertionError("no order row " + poEntryId);
    }

    @Test
    void auditWritesNormalBillsToOrderAndMallAndReturnBillsToRefundApplyAndOrder() throws Exception {
        // Auditing both bills sets bill 1 to billstatus C and cfmstatus B, while bill 2's
        // cfmstatus stays empty. Order row 9001 reaches 6 received, the mall order 4 and row 9002
        // a return sum of 4. The refund bill moves to F, and the supplier message names both ids.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/instock-audit.json");
        assertEquals("C", Host.get("pur_instock", 1L).getString("billstatus"));
        assertEquals("B", Host.get("pur_instock", 1L).getString("cfmstatus"));
        assertEquals("", Host.get("pur_instock", 2L).getString("cfmstatus"));
        assertNumber("6", orderQty(9001, "suminstockqty"));
        assertNumber("4", orderQty(9002, "suminstockretqty"));
        assertNumber("4", Host.get("mal_order", 701L).getBigDecimal("suminstockqty"));
        assertEquals("F", Host.get("pm_purrefundapplybill", 601L).getString("cfmstatus"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("\"sendmsgtosup\",\"pur_instock\",[1,2]"));
    }

    @Test
    void auditOfReturnBillOnlyRunsReturnWriteBacksAndMissingDirectionCountsAsNormal() throws Exception {
        JSONObject job = job("instock-audit.json");
        // Auditing only bill 2 leaves row 9001 at 2 and the mall order at 0, yet the return sum
        // still reaches 4.
        job.getJSONObject("run").put("ids", new Object[]{2});
        Runner.run(job);
        assertNumber("2", orderQty(9001, "suminstockqty"));
        assertNumber("0", Host.get("mal_order", 701L).getBigDecimal("suminstockqty"));
        assertNumber("4", orderQty(9002, "suminstockretqty"));

        job = job("instock-audit.json");
        // Removing businessdirect from the first in-stock bill still gives the normal totals of 6
        // and 4, so a missing direction is handled like a normal bill.
        job.getJSONObject("data").getJSONArray("pur_instock").getJSONObject(0).remove("businessdirect");
        Runner.run(job);
        assertNumber("6", orderQty(9001, "suminstockqty"));
        assertNumber("4", orderQty(9002, "suminstockretqty"));
    }

    @Test
    void nothingIsWrittenBackWhenTheChannelIsNotSelf() throws Exception {
        JSONObject job = job("instock-audit.json");
        // With the joint channel set to eas, the sums stay at 2 and 1 and the refund bill keeps E.
        // The supplier message is still sent.
        job.getJSONObject("settings").put("param.defaultjointchannel", "eas");
        Map<String, Object> out = Runner.run(job);
        assertNumber("2", orderQty(9001, "suminstockqty"));
        assertNumber("1", orderQty(9002, "suminstockretqty"));
        assertEquals("E", Host.get("pm_purrefundapplybill", 601L).getString("cfmstatus"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("sendmsgtosup"));
    }

    @Test
    void deleteReversesNormalBillsOnly() throws Exception {
        // Delete removes bill 1, returns row 9001 to 2 and sets the first order row's
        // partrejbillnos to IN-9. Row 9002 stays at 4. Only id 1 goes to the logistic status call.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/instock-delete.json");
        assertNull(Host.get("pur_instock", 1L));
        assertNumber("2", orderQty(9001, "suminstockqty"));
        assertEquals("IN-9", Host.get("pur_order", 801L).getDynamicObjectCollection("materialentry").get(0).getString("partrejbillnos"));
        assertNumber("4", orderQty(9002, "suminstockretqty"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("[\"manualorderlogisticstatus\",[1],{}]"));
    }

    @Test
    void unauditReversesReturnBillsOnly() throws Exception {
        // Unaudit moves bill 2 back to A, the refund bill to G and row 9002's return sum to 1. Row
        // 9001 keeps 6. Only id 2 goes to the logistic status call.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/instock-unaudit.json");
        assertEquals("A", Host.get("pur_instock", 2L).getString("billstatus"));
        assertEquals("G", Host.get("pm_purrefundapplybill", 601L).getString("cfmstatus"));
        assertNumber("1", orderQty(9002, "suminstockretqty"));
        assertNumber("6", orderQty(9001, "suminstockqty"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("[\"manualorderlogisticstatus\",[2],{}]"));
    }
}

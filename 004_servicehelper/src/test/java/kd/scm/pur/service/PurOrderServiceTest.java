/*
 * Runs purchase-order service jobs and checks the receipt and return totals, whether order rows
 * may go to sales-out stock, and the statuses left after rows are cancelled. Amounts are compared
 * with same, which matches numbers regardless of scale.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Jobs.at;
import static kd.scm.pur.service.Jobs.bills;
import static kd.scm.pur.service.Jobs.load;
import static kd.scm.pur.service.Jobs.run;
import static kd.scm.pur.service.Jobs.same;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;

class PurOrderServiceTest {

    @Test
    void receiptAndReturnAmountsByOrderEntryAndBySourceEntry() throws Exception {
        Map<String, Object> out = run("order-receipt-return-data.json");
        // The same totals must come out keyed by order entry E1 in the first result and by source
        // entry S1 in the second.
        for (Object[] key : new Object[][]{{0, "E1"}, {1, "S1"}}) {
            Object row = at(out, "result", key[0], key[1]);
            same("22.6", at(row, "sumrecrettaxamount"));
            same("2.6", at(row, "sumrecrettax"));
            same("158.2", at(row, "sumrecretloctaxamount"));
            same("70", at(row, "suminstockretlocamount"));
        }
    }

    @Test
    void salOutStockNeedsAConfirmedOrderWithOpenRows() throws Exception {
        Map<String, Object> out = run("order-can-sal-out-stock.json");
        assertEquals(true, at(out, "result", "1"));
        assertEquals(false, at(out, "result", "2"));
    }

    @Test
    void salOutStockIsRefusedForAClosedEntry() throws Exception {
        JSONObject job = load("order-can-sal-out-stock.json");
        // Pointing the first selected row at entry 12 makes order 1 fail the check.
        job.getJSONObject("run").getJSONArray("args").getJSONArray(0).getJSONObject(0).put("entryPrimaryKeyValue", 12);
        assertEquals(false, at(Runner.run(job), "result", "1"));
    }

    @Test
    void cancelClosesTheRowsAndOrdersWhollyClosed() throws Exception {
        Map<String, Object> out = run("order-cancel-status.json");
        Object closed = at(bills(out, "pur_order"), 0);
        assertEquals("D", at(closed, "billstatus"));
        // The wholly closed order gets status D, and its confirm status is cleared to an empty
        // string.
        assertEquals("", at(closed, "cfmstatus"));
        // The closed row records closer user 7 and a close date.
        assertEquals(7L, at(closed, "materialentry", 1, "rowcloser"));
        assertNotNull(at(closed, "materialentry", 1, "rowclosedate"));
        Object open = at(bills(out, "pur_order"), 1);
        // An order with a row still open stays at C, with row 0 at B and row 1 left at A.
        assertEquals("C", at(open, "billstatus"));
        assertEquals("B", at(open, "materialentry", 0, "entrystatus"));
        assertEquals("A", at(open, "materialentry", 1, "entrystatus"));
    }
}

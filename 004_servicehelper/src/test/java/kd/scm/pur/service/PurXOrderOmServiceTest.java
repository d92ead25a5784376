/*
 * Tests how OM change bills drive purchase orders and their change bills (pur_xorder), each case
 * running a JSON job and reading the result and stored bills from its output. Saving or deleting
 * an OM change moves the order's confirm and change status, creating a change bill copies
 * quantities and dates from the OM rows, activation applies a change to the orders, and the audit
 * and unaudit events create or delete change bills. Failing cases load a job, change one field,
 * and run it through Runner directly.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Jobs.at;
import static kd.scm.pur.service.Jobs.bills;
import static kd.scm.pur.service.Jobs.load;
import static kd.scm.pur.service.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;

class PurXOrderOmServiceTest {

    /**
     * Exact failure text when OM entry 7009 matches no row of order PO-1; the create service
     * returns it as its fail result, and the audit event reports it after the exception class
     * name.
     */
    private static final String FAIL = "An error occurred while processing the request.PurOrder PO-1 has no row for OM entry 7009.";

    @Test
    void omSaveSetsTheOrderFinalising() throws Exception {
        Map<String, Object> saved = run("xorder-om-save.json");
        // A success result carries a null message.
        assertEquals(Collections.singletonMap("success", null), saved.get("result"));
        // After the save, the first order has confirm status D and change status B, and the second
        // has B; the delete job below ends with the first order at B and A.
        assertEquals("D", at(bills(saved, "pur_order"), 0, "cfmstatus"));
        assertEquals("B", at(bills(saved, "pur_order"), 0, "changestatus"));
        assertEquals("B", at(bills(saved, "pur_order"), 1, "cfmstatus"));
    }

    @Test
    void omDeleteRestoresTheConfirmedOrder() throws Exception {
        Map<String, Object> deleted = run("xorder-om-delete.json");
        assertEquals(Collections.singletonMap("success", null), deleted.get("result"));
        assertEquals("B", at(bills(deleted, "pur_order"), 0, "cfmstatus"));
        assertEquals("A", at(bills(deleted, "pur_order"), 0, "changestatus"));
        assertEquals("D", at(bills(deleted, "pur_order"), 1, "cfmstatus"));
    }

    @Test
    void createPurXOrderMakesTheChangeBillFromTheOmRows() throws Exception {
        Map<String, Object> out = run("xorder-create.json");
        assertEquals(Collections.singletonMap("success", null), out.get("result"));
        Object xOrder = at(bills(out, "pur_xorder"), 0);
        assertEquals(1L, at(xOrder, "sourcebillid"));
        // The change bill number is the order number PO-1 followed by _1.
        assertEquals("PO-1_1", at(xOrder, "changebillno"));
        // The quantities (8 and 4) and the delivery date are taken from the OM rows.
        assertEquals(8L, at(xOrder, "materialentry", 0, "qty"));
        assertEquals("2024-05-10", at(xOrder, "materialentry", 0, "deliverdate"));
        assertEquals(4L, at(xOrder, "materialentry", 1, "qty"));
    }

    @Test
    void createPurXOrderFailsAndWritesNothingWhenTheChangeCannotBeMade() throws Exception {
        JSONObject job = load("xorder-create.json");
        // Points the first row of the first argument's 500 list at OM entry 7009, which no row of
        // PO-1 has.
        job.getJSONObject("run").getJSONArray("args").getJSONObject(0).getJSONArray("500").getJSONObject(0)
                .put("billentry.sourceentryid", 7009);
        Map<String, Object> out = Runner.run(job);
        assertEquals(Collections.singletonMap("fail", FAIL), out.get("result"));
        // No change bill is stored after the failure.
        assertEquals(Collections.emptyList(), bills(out, "pur_xorder"));
    }

    @Test
    void activePurOrderValidatesTheLatestChangeAndClosesReceivedOrders() throws Exception {
        Map<String, Object> out = run("xorder-active.json");
        assertEquals(Collections.singletonMap("success", null), at(out, "result", 1));
        Object order = at(bills(out, "pur_order"), 0);
        assertEquals("B", at(order, "cfmstatus"));
        assertEquals("D", at(order, "billstatus"));
        // qty 10 changed to the 8 stocked in closes the row
        assertEquals(8L, at(order, "materialentry", 0, "qty"));
        assertEquals("B", at(order, "materialentry", 0, "entrystatus"));
        // The second order takes the new delivery date but ends at bill status C, while the first
        // ends at D.
        assertEquals("2024-06-01", at(bills(out, "pur_order"), 1, "materialentry", 0, "deliverdate"));
        assertEquals("C", at(bills(out, "pur_order"), 1, "billstatus"));
        assertEquals("B", at(bills(out, "pur_xorder"), 1, "validstatus"));
        // The recorded calls must come in this order: bizvalid on the two ids, then
        // purxordertakeeffect, then purxordertakeeffectconfirm.
        List<?> calls = (List<?>) out.get("calls");
        assertEquals("bizvalid", at(calls, 1, "args", 0));
        assertEquals(Arrays.asList(100003L, 100006L), at(calls, 1, "args", 2));
        assertEquals("purxordertakeeffect", at(calls, 2, "args", 0));
        assertEquals("purxordertakeeffectconfirm", at(calls, 3, "args", 0));
    }

    @Test
    void auditEventCreatesTheChangeBill() throws Exception {
        Map<String, Object> out = run("om-change-audit-event.json");
        assertEquals(8L, at(bills(out, "pur_xorder"), 0, "materialentry", 0, "qty"));
        assertEquals(900L, at(bills(out, "pur_xorder"), 0, "omxbillid"));
    }

    @Test
    void auditEventFailsWithTheServiceTextOrWhenNoRowMatches() throws Exception {
        JSONObject job = load("om-change-audit-event.json");
        // Setting the OM row's source entry id to 7009 leaves it matching no row of PO-1, so the
        // event reports a KDBizException carrying FAIL.
        job.getJSONObject("data").getJSONArray("pm_om_xpurorderbill").getJSONObject(0).getJSONArray("billentry")
                .getJSONObject(0).put("sourceentryid", 7009);
        assertEquals("kd.bos.exception.KDBizException: " + FAIL, at(Runner.run(job), "result", "error"));
        // The same job run with business key 999 fails with the empty-selection message instead.
        job.getJSONObject("run").put("businesskeys", Collections.singletonList("999"));
        assertEquals("kd.bos.exception.KDBizException: The selected process outsourcing change order is empty.",
                at(Runner.run(job), "result", "error"));
    }

    @Test
    void unauditEventDeletesTheLatestChangeBill() throws Exception {
        Map<String, Object> out = run("om-change-unaudit-event.json");
        List<?> left = (List<?>) bills(out, "pur_xorder");
        // Only change bill 21 is left after the event, and the service's result comes back as a
        // Long.
        assertEquals(1, left.size());
        assertEquals(21L, at(left, 0, "id"));
        assertTrue(out.get("result") instanceof Long);
    }
}

/*
 * Checks the delivery schedule's reject, row close, row un-close and unaudit by running job files
 * through Runner. The JobOutput helpers then read the stored schedule rows and the linked purchase
 * order rows back out of the output map. Each test runs its own job. The cancelled un-close test
 * instead loads the un-close job as JSON and swaps the schedule ids before running it.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.JobOutput.assertNumber;
import static kd.scm.pur.opplugin.JobOutput.bills;
import static kd.scm.pur.opplugin.JobOutput.result;
import static kd.scm.pur.opplugin.JobOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/** The delivery schedule's reject, row close, row un-close and unaudit. */
class PurDeliveryScheduleOpTest {

    @Test
    void rejectClearsMeetsAndTakesThePromiseBack() throws Exception {
        // The reject job sets ismeets to false on the second schedule's second row. On the first
        // order row, the promised quantity (3) and base quantity (6) differ, so they are checked
        // as separate fields.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/schedule-reject.json");
        assertEquals(false, row(out, "pur_deliveryschedule", 1, "materialentry", 1).get("ismeets"));
        assertNumber("3", row(out, "pur_order", 0, "materialentry", 0).get("sumpromiseqty"));
        assertNumber("6", row(out, "pur_order", 0, "materialentry", 0).get("sumpromisebaseqty"));
        assertNumber("3", row(out, "pur_order", 0, "materialentry", 1).get("sumpromisebaseqty"));
    }

    @Test
    void rowCloseReleasesTheScheduledQuantity() throws Exception {
        // Row close leaves the quantity sum of the first order row at 5 and the base quantity sum
        // of the second row at 3.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/schedule-rowclose.json");
        assertNumber("5", row(out, "pur_order", 0, "materialentry", 0).get("sumscheduleqty"));
        assertNumber("3", row(out, "pur_order", 0, "materialentry", 1).get("sumschedulebaseqty"));
    }

    @Test
    void rowUnCloseOccupiesAgainOnlyWhereTheOrderHasRoom() throws Exception {
        // Only schedule 21 is reported as a success. Afterwards the first order row's scheduled
        // sum is 8 and the second row's is 5.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/schedule-rowunclose.json");
        assertEquals(Collections.singletonList(21L), result(out).get("successPkIds"));
        assertNumber("8", row(out, "pur_order", 0, "materialentry", 0).get("sumscheduleqty"));
        assertNumber("5", row(out, "pur_order", 0, "materialentry", 1).get("sumscheduleqty"));
    }

    @Test
    void rowUnCloseWithoutRoomIsCancelledWithItsMessage() throws Exception {
        JSONObject job = JobOutput.job("schedule-rowunclose.json");
        // Reuses the un-close job but sets the ids of its third run step to 22. That step fails as
        // a whole, returning the expected message text, and the second order row keeps the same 5
        // as when only 21 is un-closed.
        job.getJSONArray("run").getJSONObject(2).put("ids", JSONArray.parseArray("[22]"));
        Map<String, Object> out = Runner.run(job);
        assertFalse((Boolean) result(out).get("success"));
        assertEquals("关联交货计划数量已超出数量，反关闭失败。", result(out).get("message"));
        assertNumber("5", row(out, "pur_order", 0, "materialentry", 1).get("sumscheduleqty"));
    }

    @Test
    void unauditClearsThePromiseFields() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/schedule-unaudit.json");
        // Unaudit clears the second schedule's first row: text fields become empty strings, dates
        // become null and the promised quantity becomes 0. The bill's status returns to A.
        Map<String, Object> cleared = row(out, "pur_deliveryschedule", 1, "materialentry", 0);
        assertEquals("", cleared.get("promisestatus"));
        assertNumber("0", cleared.get("promiseqty"));
        assertNull(cleared.get("promisedate"));
        assertEquals("", cleared.get("supplierremark"));
        assertNull(cleared.get("estimateddeliverydate"));
        assertEquals("A", bills(out, "pur_deliveryschedule").get(0).get("billstatus"));
    }
}

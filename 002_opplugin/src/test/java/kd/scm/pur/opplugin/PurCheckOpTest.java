/*
 * Runs check bill jobs through the host runner and reads what it printed through JobOutput. result
 * gives the last step's operation result, bills and row give the entities after the job, and
 * assertNumber compares numbers whatever their scale. Each test follows the write-backs to source
 * bills, orders and invoices, and the calls recorded under "calls".
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.JobOutput.assertNumber;
import static kd.scm.pur.opplugin.JobOutput.bills;
import static kd.scm.pur.opplugin.JobOutput.result;
import static kd.scm.pur.opplugin.JobOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/** The check bill's audit, delete, save and submit as the host runs them. */
class PurCheckOpTest {

    @Test
    void auditConfirmsAndWritesDifferencesBackBySourceEntry() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/check-audit.json");
        // Audit succeeds and sets the check bill's cfmstatus to "A".
        assertEquals(true, result(out).get("success"));
        assertEquals("A", bills(out, "pur_check").get(0).get("cfmstatus"));
        // Source differences add up per source entry: two rows on in-stock entry 21 give 5 and 1.
        assertNumber("6", row(out, "pur_instock", 0, "materialentry", 0).get("diffamt"));
        assertNumber("-2", row(out, "pur_receipt", 0, "materialentry", 0).get("diffamt"));
        // Order differences add up per order entry: 5, -2 and 1 give 4.
        assertNumber("4", row(out, "pur_order", 0, "materialentry", 0).get("diffamt"));
        // A negative actual amount (-30 on -20): the order gets -10, the source the opposite sign.
        assertNumber("-10", row(out, "pur_order", 0, "materialentry", 1).get("diffamt"));
        assertNumber("10", row(out, "pur_return", 0, "materialentry", 0).get("diffamt"));
        // The second recorded call is ScDataHandleServiceHelper.executeHandle.
        assertEquals("ScDataHandleServiceHelper.executeHandle", call(out, 1).get("call"));
    }

    @Test
    void deleteTakesBackSourceOrderAndInvoiceAmounts() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/check-delete.json");
        // Delete removes the check bills and returns the checktaxamount of each source row to 0.
        assertTrue(bills(out, "pur_check").isEmpty());
        for (String source : new String[]{"pur_instock", "pur_receipt", "pur_return"}) {
            assertNumber("0", row(out, source, 0, "materialentry", 0).get("checktaxamount"));
        }
        // The order row's checkqty and the invoice row's checktaxamount1 also drop back to 0.
        assertNumber("0", row(out, "pur_order", 0, "materialentry", 0).get("checkqty"));
        assertNumber("0", row(out, "pur_invoice", 0, "entryentity1", 0).get("checktaxamount1"));
        // Only the bill whose checksource is not "1" updates the order check data.
        assertEquals("[[\"PO-2\"],\"delete\"]", JSONArray.toJSONString(call(out, 1).get("args")));
    }

    @Test
    void deleteWithoutBillsIsCancelled() throws Exception {
        JSONObject job = JobOutput.job("check-delete.json");
        // The job is read as JSON so its ids can be emptied before it runs.
        job.getJSONObject("run").put("ids", new JSONArray());
        Map<String, Object> out = Runner.run(job);
        // With no ids the operation fails, both stored check bills remain and only one call is
        // recorded.
        assertEquals(false, result(out).get("success"));
        assertEquals(2, bills(out, "pur_check").size());
        assertEquals(1, ((List<?>) out.get("calls")).size());
    }

    @Test
    void saveFillsUnmatchedAmountsAndWritesToSourcesAndInvoices() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/check-save.json");
        // Save fills unmatchamt 30 and unmatchamount 33.9 on the second row.
        assertNumber("30", row(out, "pur_check", 0, "materialentry", 1).get("unmatchamt"));
        assertNumber("33.9", row(out, "pur_check", 0, "materialentry", 1).get("unmatchamount"));
        // The in-stock source takes checktaxamount 113, and the return source takes a negative
        // checkqty of -2.
        assertNumber("113", row(out, "pur_instock", 0, "materialentry", 0).get("checktaxamount"));
        assertNumber("-2", row(out, "pur_return", 0, "materialentry", 0).get("checkqty"));
        // The invoice row's checktaxamount1 becomes 45.2.
        assertNumber("45.2", row(out, "pur_invoice", 0, "entryentity1", 0).get("checktaxamount1"));
    }

    @Test
    void submitWarnsOfChangedAvailableQuantityAndTakesIt() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/check-submit.json");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> messages = (List<Map<String, Object>>) result(out).get("allErrorInfo");
        // Two messages come back. The first is a warning saying row 1's invoiceable quantity
        // changed from 5 to 3.
        assertEquals(2, messages.size());
        assertEquals("第1行：可开票数量已从5变成3。", messages.get(0).get("message"));
        assertEquals("Warning", messages.get(0).get("level"));
        // The warnings do not stop the submit, which still succeeds.
        assertEquals(true, result(out).get("success"));
        Map<String, Object> changed = row(out, "pur_check", 0, "materialentry", 0);
        // The changed row takes the new quantity 3 and unmatchamt 60.
        assertNumber("3", changed.get("unmatchqty"));
        assertNumber("60", changed.get("unmatchamt"));
        // The second row ends with unmatchqty 4.
        assertNumber("4", row(out, "pur_check", 0, "materialentry", 1).get("unmatchqty"));
        // A PM/OM in-stock source is looked up as im_mdc_omcmplinbill.
        assertNumber("1", row(out, "pur_check", 1, "materialentry", 1).get("unmatchqty"));
        // The second bill ends in billstatus "B".
        assertEquals("B", bills(out, "pur_check").get(1).get("billstatus"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(Map<String, Object> out, int index) {
        return ((List<Map<String, Object>>) out.get("calls")).get(index);
    }
}

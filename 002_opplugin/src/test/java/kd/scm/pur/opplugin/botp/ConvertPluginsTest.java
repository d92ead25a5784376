/*
 * Tests conversion plugins by running a push job and reading the bill it produced from the Host
 * store. target runs a job file and returns the last stored bill of the target entity. The cases
 * cover a claim's control criterion, a reimbursement bill's company, the return's recomputed
 * quantities and taxes, and out-stock rows split by a variable or kept whole.
 */
package kd.scm.pur.opplugin.botp;

import static kd.scm.pur.opplugin.JobOutput.assertNumber;
import static kd.scm.pur.opplugin.JobOutput.job;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

class ConvertPluginsTest {
    /**
     * Job folder path, relative to the directory the tests run in.
     */
    private static final String JOBS = "src/test/resources/jobs/";

    /**
     * If the push stored no bill of that entity, get(-1) throws IndexOutOfBoundsException.
     */
    private static DynamicObject target(String job, String entity) throws Exception {
        Runner.runFile(JOBS + job);
        List<DynamicObject> bills = Host.all(entity);
        // the bill the push made is stored last
        return bills.get(bills.size() - 1);
    }

    @Test
    void claimTakesTheControlCriterionOfItsOrderLineType() throws Exception {
        assertEquals("B", target("claim-controlcriterion.json", "pur_claim").getString("controlcriterion"));
    }

    @Test
    void publicReimburseBillTakesTheCompanyOfItsOrg() throws Exception {
        assertEquals(1L, target("receipt-to-publicreimburse.json", "er_publicreimbursebill").getLong("company"));
    }

    @Test
    void returnRecomputesQuantityAmountAndTaxFromTheQuantityVariable() throws Exception {
        // The first row is rebuilt from quantity 2. At 10 a unit that gives amount 20, tax 2.6 and
        // 22.6 with tax. The local figures are seven times these (140, 18.2 and 158.2), and the
        // unmatched base quantity is the negated 2.
        List<DynamicObject> rows = target("receipt-to-return.json", "pur_receipt_return").getDynamicObjectCollection("materialentry");
        DynamicObject row = rows.get(0);
        assertNumber("2", row.get("qty"));
        assertNumber("-2", row.get("unmatchbaseqty"));
        assertNumber("20", row.get("amount"));
        assertNumber("22.6", row.get("taxamount"));
        assertNumber("2.6", row.get("tax"));
        assertNumber("140", row.get("locamount"));
        assertNumber("18.2", row.get("loctax"));
        assertNumber("158.2", row.get("loctaxamount"));
        // no variable for the second row: it keeps what the conversion gave
        assertNumber("4", rows.get(1).get("qty"));
        assertNumber("80", rows.get(1).get("amount"));
        assertEquals(null, rows.get(1).get("unmatchqty"));
    }

    @Test
    void outStockSplitsARowByTheSplitVariable() throws Exception {
        DynamicObject bill = target("order-to-saloutstock-split.json", "scp_saloutstock");
        List<DynamicObject> rows = bill.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        // 12 base pieces in boxes of 12, with the order entry's references; then 6 pieces, bill number from the map
        assertEquals(32L, rows.get(0).getLong("unit"));
        assertNumber("1", rows.get(0).get("qty"));
        assertNumber("12", rows.get(0).get("basicqty"));
        assertEquals("PO-1", rows.get(0).getString("pobillno"));
        assertNumber("10", rows.get(0).get("amount"));
        // The second row holds the remaining 6 pieces with seq 2, so the header sumqty is 1 + 6 =
        // 7.
        assertNumber("6", rows.get(1).get("qty"));
        assertEquals("PO-X", rows.get(1).getString("pobillno"));
        assertEquals(2L, rows.get(1).getLong("seq"));
        assertEquals(100L, rows.get(1).getLong("entrysettleorg"));
        // The push fills header fields too: contacter 8 and business type 61.
        assertEquals(8L, bill.getLong("contacter"));
        assertEquals(61L, bill.getLong("businesstype"));
        // the total of the final rows, not added to the order's 29
        assertNumber("7", bill.get("sumqty"));
    }

    @Test
    void outStockWithoutSplitKeepsEveryRowWithTheSettleOrg() throws Exception {
        JSONObject job = job("order-to-saloutstock-split.json");
        JSONObject options = job.getJSONObject("run").getJSONObject("options");
        // Removing option 11 turns splitting off. Both rows stay whole, the first with 24 and
        // settle org 100, and the first stored out-stock bill is read.
        options.remove("11");
        Runner.run(job);
        List<DynamicObject> rows = Host.all("scp_saloutstock").get(0).getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        assertNumber("24", rows.get(0).get("qty"));
        assertEquals(100L, rows.get(0).getLong("entrysettleorg"));
        assertNumber("50", rows.get(1).get("amount"));
    }
}

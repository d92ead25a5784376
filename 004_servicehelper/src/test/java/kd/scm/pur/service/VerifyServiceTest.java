/*
 * Checks that write-offs hand their write-back to the data-handle channel, as seen in the calls
 * the host recorded during a job; writeBacks keeps the params text of each ScDataHandleLog.info
 * call in recorded order.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Jobs.at;
import static kd.scm.pur.service.Jobs.bills;
import static kd.scm.pur.service.Jobs.load;
import static kd.scm.pur.service.Jobs.run;
import static kd.scm.pur.service.Jobs.same;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Runner;

class VerifyServiceTest {

    /** The parameters of the write-backs handed to the data-handle channel. */
    private static List<String> writeBacks(Map<String, Object> out) {
        return ((List<?>) out.get("calls")).stream().filter(call -> "ScDataHandleLog.info".equals(at(call, "call")))
                .map(call -> (String) at(call, "args", 0, "params")).collect(Collectors.toList());
    }

    @Test
    void writeOffReversalAndXkWriteOff() throws Exception {
        Map<String, Object> out = run("verify-write-off.json");
        assertEquals(true, at(out, "result", 1, "success"));
        assertEquals("ok", at(out, "result", 1, "message"));
        List<String> writeBacks = writeBacks(out);
        // Two write-backs, the second of them the reversal with isAdd false.
        assertEquals(2, writeBacks.size());
        assertTrue(writeBacks.get(1).contains("\"isAdd\":false"));
        same("6", at(bills(out, "pur_instock"), 0, "materialentry", 0, "unmatchqty"));
    }

    @Test
    void onlyBillsOfCollaborativeSuppliersAreWrittenBack() throws Exception {
        JSONObject job = load("verify-write-off.json");
        // Keeping only the first step of the job's run list gives a single write-back, for verify
        // bill 1 and entry data 2001.
        Object apVerify = job.getJSONArray("run").get(0);
        job.put("run", apVerify);
        List<String> writeBacks = writeBacks(Runner.run(job));
        assertEquals(1, writeBacks.size());
        assertTrue(writeBacks.get(0).contains("\"verifyBillIds\":\"[1]\""));
        assertTrue(writeBacks.get(0).contains("\"executeData\":\"[2001]\""));
        // Once the supplier is not collaborative (issuppcolla false), the same job writes nothing
        // back.
        job.getJSONObject("data").getJSONArray("bd_supplier").getJSONObject(0).put("issuppcolla", false);
        assertTrue(writeBacks(Runner.run(job)).isEmpty());
    }
}

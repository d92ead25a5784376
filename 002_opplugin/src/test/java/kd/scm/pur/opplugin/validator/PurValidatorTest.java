/*
 * Runs save and unaudit jobs and checks what the validators let through, which error messages they
 * report for which bill, and the bill status they leave in the host. The last test turns on two
 * settings to show that the unaudit check is then skipped.
 */
package kd.scm.pur.opplugin.validator;

import static kd.scm.pur.opplugin.JobOutput.job;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;

class PurValidatorTest {

    /**
     * Serialises the runner's result entry and parses it back, so its arrays and fields can be
     * read through fastjson accessors.
     */
    static JSONObject result(Map<String, Object> out) {
        return JSON.parseObject(JSON.toJSONString(out.get("result")));
    }

    @Test
    void adminSaveRefusesAnExistingUserAndAMissingRequiredField() throws Exception {
        JSONObject result = result(Runner.runFile("src/test/resources/jobs/admin-save.json"));
        // Only bill 3 saves, while bills 4 and 2 each fail one check and are reported in
        // allErrorInfo in that order.
        assertEquals("[3]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("实现类名不能为空。", result.getJSONArray("allErrorInfo").getJSONObject(0).getString("message"));
        assertEquals(4L, result.getJSONArray("allErrorInfo").getJSONObject(0).getLongValue("pkValue"));
        // The message is compared with its trailing newline and carriage return.
        assertEquals("供应商用户已经存在。\n\r", result.getJSONArray("allErrorInfo").getJSONObject(1).getString("message"));
        assertEquals(2L, result.getJSONArray("allErrorInfo").getJSONObject(1).getLongValue("pkValue"));
    }

    @Test
    void confirmedOrderIsNotUnaudited() throws Exception {
        JSONObject result = result(Runner.runFile("src/test/resources/jobs/order-unaudit.json"));
        assertEquals("已确认不允许反审核。", result.getJSONArray("allErrorInfo").getJSONObject(0).getString("message"));
        // Order 1 stays at status C because its unaudit was refused, while order 2 goes back to A.
        assertEquals("C", Host.get("pur_order", 1L).getString("billstatus"));
        assertEquals("A", Host.get("pur_order", 2L).getString("billstatus"));
    }

    @Test
    void unauditCheckIsSkippedOnlyWithIscAndXkScm() throws Exception {
        JSONObject job = job("order-unaudit.json");
        // With both isc and apiconfig.xkscm on, the unaudit of order 1 goes through, so it ends at
        // A.
        job.put("settings", JSON.parseObject("{isc:true,'apiconfig.xkscm':true}"));
        Runner.run(job);
        assertEquals("A", Host.get("pur_order", 1L).getString("billstatus"));
    }
}

/*
 * Runs job files through the host runner and checks what the purchase utilities wrote: the summed
 * return-request quantity on order entries, and the supplier contacter chosen for each bill. The
 * first test reads quantities back through orderQty, and the second walks the printed result list.
 */
package kd.scm.pur.opplugin.util;

import static kd.scm.pur.opplugin.JobOutput.assertNumber;
import static kd.scm.pur.opplugin.PurInstockOpTest.orderQty;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.Runner;

class PurUtilTest {

    @Test
    void requestQuantityIsAddedFromRefundApplyRowsOnly() throws Exception {
        Runner.runFile("src/test/resources/jobs/request-writeback.json");
        // two refund apply rows (-3 and -2) on order entry 9002 add up
        assertNumber("5", orderQty(9002, "sumreturnreqqty"));
        // Entry 9001 keeps its own total of 1, so the rows of entry 9002 do not leak into it.
        assertNumber("1", orderQty(9001, "sumreturnreqqty"));
    }

    @Test
    void contacterIsTheFirstEnabledAdminUserOfTheBillsOrSuppliersPartner() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/supplier-contacter.json");
        // The first element of the result list goes through a JSON round trip so its bills can be
        // read with fastjson accessors.
        JSONArray bills = JSON.parseArray(JSON.toJSONString(((List<?>) out.get("result")).get(0)));
        assertEquals(1001L, bills.getJSONObject(0).getJSONObject("dataEntity").getJSONObject("supcontacter").getLongValue("id"));
        assertEquals(1003L, bills.getJSONObject(1).getJSONObject("dataEntity").getJSONObject("supcontacter").getLongValue("id"));
        // The third bill gets no contacter: its dataEntity has no supcontacter value at all.
        assertEquals(null, bills.getJSONObject(2).getJSONObject("dataEntity").get("supcontacter"));
    }
}

/*
 * Tests pushing ap_finapbill payables from purchase invoices, for both the plain operation and the
 * synchronous one that switches to asynchronous progress. The checks read Runner's result map and
 * the bills left in the Host store.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

class PurInvoiceToApOpTest {

    @Test
    void pushesPayablesForCheckedInvoicesAndRefusesTheOther() throws Exception {
        // The result is serialised and parsed back so that fastjson getters can read it. Invoices
        // 1 and 2 succeed and the third is refused, so overall success is false. The first error
        // entry holds the refusal; the second lists both payable numbers in the order they were
        // stored.
        JSONObject result = JSON.parseObject(JSON.toJSONString(Runner.runFile("src/test/resources/jobs/invoice-to-ap.json").get("result")));
        assertEquals("[1,2]", result.getJSONArray("successPkIds").toJSONString());
        assertFalse(result.getBooleanValue("success"));
        assertEquals("INV-3：单据未审核。\n", result.getJSONArray("allErrorInfo").getJSONObject(0).getString("message"));
        List<DynamicObject> apBills = Host.all("ap_finapbill");
        assertEquals(2, apBills.size());
        assertEquals("生成应付成功，应付单号为[" + apBills.get(0).getString("billno") + ", " + apBills.get(1).getString("billno") + "]。\t\n",
                result.getJSONArray("allErrorInfo").getJSONObject(1).getString("message"));
        // The first entryentity1 row of invoice 1 records the first payable's number and has
        // isentrypay set.
        DynamicObject row = Host.get("pur_invoice", 1L).getDynamicObjectCollection("entryentity1").get(0);
        assertEquals(apBills.get(0).getString("billno"), row.getString("entrypaybillno"));
        assertTrue(row.getBoolean("isentrypay"));
    }

    @Test
    void syncOpSwitchesToAsynchronousAndStillPushes() throws Exception {
        // The whole output is searched as text for the switch call, which is passed as the failure
        // message. Exactly one payable must be stored.
        String out = JSON.toJSONString(Runner.runFile("src/test/resources/jobs/invoice-to-ap-sync.json"));
        assertTrue(out.contains("OperateProgress.swithToAsyn"), out);
        assertEquals(1, Host.all("ap_finapbill").size());
    }
}

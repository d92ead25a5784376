/*
 * Tests purchase receipt save, delete and ISC save. Each test checks receipt fields, order 801's
 * receipt sums (read through PurInstockOpTest.orderQty) and the recorded calls. The channel test
 * shows that the joint channel setting and the business type's isgoods flag together decide
 * whether order write-backs happen.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.JobOutput.assertNumber;
import static kd.scm.pur.opplugin.JobOutput.job;
import static kd.scm.pur.opplugin.PurInstockOpTest.orderQty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

class PurReceiptOpTest {

    @Test
    void saveSetsModifierPartnerAndOrderNumberAndSumsTheOrderQuantities() throws Exception {
        // Save sets modifier 1001, partner 301, cfmstatus B and order number PO-1 on the first
        // row. Order row 9001 ends with 5 received and 2 returned, and a logistic status call is
        // made.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/receipt-save.json");
        DynamicObject receipt = Host.get("pur_receipt", 1L);
        assertEquals(1001L, receipt.getLong("modifier"));
        assertEquals(301L, receipt.getLong("bizpartner"));
        assertEquals("B", receipt.getString("cfmstatus"));
        assertEquals("PO-1", receipt.getDynamicObjectCollection("materialentry").get(0).getString("pobillno"));
        assertNumber("5", orderQty(9001, "sumreceiptqty"));
        assertNumber("2", orderQty(9001, "sumrecretqty"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("manualorderlogisticstatus"));
    }

    @Test
    void erpChannelReceiptsAreNotWrittenBackUnlessOfTheGoodsType() throws Exception {
        JSONObject job = job("receipt-save.json");
        // Replaces the whole settings object, so only the xkcloud channel is set. The modifier is
        // still written, but the order number stays empty, the order sum stays 0 and no logistic
        // call is made.
        job.put("settings", JSON.parseObject("{'param.defaultjointchannel':'xkcloud'}"));
        Map<String, Object> out = Runner.run(job);
        assertEquals(1001L, Host.get("pur_receipt", 1L).getLong("modifier"));
        assertEquals("", Host.get("pur_receipt", 1L).getDynamicObjectCollection("materialentry").get(0).getString("pobillno"));
        assertNumber("0", orderQty(9001, "sumreceiptqty"));
        assertFalse(JSON.toJSONString(out.get("calls")).contains("manualorderlogisticstatus"));

        // Flagging the first business type as goods, on the same job object, brings the write-back
        // back and gives 5.
        job.getJSONObject("data").getJSONArray("bos_biztype").getJSONObject(0).put("isgoods", true);
        Runner.run(job);
        assertNumber("5", orderQty(9001, "sumreceiptqty"));
    }

    @Test
    void deleteReversesAllReceipts() throws Exception {
        // Delete zeroes both sums of row 9001 and sets partrejbillnos to RC-3. Both ids 1 and 2
        // reach the logistic status call, so returns are reversed as well.
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/receipt-delete.json");
        assertNull(Host.get("pur_receipt", 1L));
        assertNumber("0", orderQty(9001, "sumreceiptqty"));
        assertNumber("0", orderQty(9001, "sumrecretqty"));
        assertEquals("RC-3", Host.get("pur_order", 801L).getDynamicObjectCollection("materialentry").get(0).getString("partrejbillnos"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("[\"manualorderlogisticstatus\",[1,2],{}]"));
    }

    @Test
    void iscSaveSendsReturnsAsReceiptReturnsAndTheOthersAsReceipts() throws Exception {
        // Bill 2 is sent under pur_receipt_return through sendretmsgtosup, and bill 1 under
        // pur_receipt through sendmsgtosup. Each assertion prints the calls if it fails.
        String calls = JSON.toJSONString(Runner.runFile("src/test/resources/jobs/receipt-iscsave.json").get("calls"));
        assertTrue(calls.contains("[\"sendretmsgtosup\",\"pur_receipt_return\",[2]]"), calls);
        assertTrue(calls.contains("[\"sendmsgtosup\",\"pur_receipt\",[1]]"), calls);
    }
}

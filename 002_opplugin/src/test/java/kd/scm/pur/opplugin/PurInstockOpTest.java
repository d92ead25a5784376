package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

public class PurInstockOpTest {

    public static JSONObject job(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/" + name)), StandardCharsets.UTF_8));
    }

    public static BigDecimal orderQty(long poEntryId, String field) {
        for (DynamicObject row : Host.get("pur_order", 801L).getDynamicObjectCollection("materialentry")) {
            if (row.getLong("poentryid") == poEntryId) {
                return row.getBigDecimal(field);
            }
        }
        throw new AssertionError("no order row " + poEntryId);
    }

    public static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
    }

    @Test
    void auditWritesNormalBillsToOrderAndMallAndReturnBillsToRefundApplyAndOrder() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/d1-instock-audit.json");
        assertEquals("C", Host.get("pur_instock", 1L).getString("billstatus"));
        assertEquals("B", Host.get("pur_instock", 1L).getString("cfmstatus"));
        assertEquals("", Host.get("pur_instock", 2L).getString("cfmstatus"));
        assertQty("6", orderQty(9001, "suminstockqty"));
        assertQty("4", orderQty(9002, "suminstockretqty"));
        assertQty("4", Host.get("mal_order", 701L).getBigDecimal("suminstockqty"));
        assertEquals("F", Host.get("pm_purrefundapplybill", 601L).getString("cfmstatus"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("\"sendmsgtosup\",\"pur_instock\",[1,2]"));
    }

    @Test
    void auditOfReturnBillOnlyRunsReturnWriteBacksAndMissingDirectionCountsAsNormal() throws Exception {
        JSONObject job = job("d1-instock-audit.json");
        job.getJSONObject("run").put("ids", new Object[]{2});
        Runner.run(job);
        assertQty("2", orderQty(9001, "suminstockqty"));
        assertQty("0", Host.get("mal_order", 701L).getBigDecimal("suminstockqty"));
        assertQty("4", orderQty(9002, "suminstockretqty"));

        job = job("d1-instock-audit.json");
        job.getJSONObject("data").getJSONArray("pur_instock").getJSONObject(0).remove("businessdirect");
        Runner.run(job);
        assertQty("6", orderQty(9001, "suminstockqty"));
        assertQty("4", orderQty(9002, "suminstockretqty"));
    }

    @Test
    void nothingIsWrittenBackWhenTheChannelIsNotSelf() throws Exception {
        JSONObject job = job("d1-instock-audit.json");
        job.getJSONObject("settings").put("param.defaultjointchannel", "eas");
        Map<String, Object> out = Runner.run(job);
        assertQty("2", orderQty(9001, "suminstockqty"));
        assertQty("1", orderQty(9002, "suminstockretqty"));
        assertEquals("E", Host.get("pm_purrefundapplybill", 601L).getString("cfmstatus"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("sendmsgtosup"));

        job = job("d1-instock-audit.json");
        job.getJSONObject("settings").put("param.defaultjointchannel", "eas");
        job.getJSONObject("data").getJSONArray("pur_instock").getJSONObject(0).put("jointdatachannelid", "self");
        Runner.run(job);
        assertQty("6", orderQty(9001, "suminstockqty"));
    }

    @Test
    void deleteReversesNormalBillsOnly() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/d2-instock-delete.json");
        assertNull(Host.get("pur_instock", 1L));
        assertQty("2", orderQty(9001, "suminstockqty"));
        assertEquals("IN-9", Host.get("pur_order", 801L).getDynamicObjectCollection("materialentry").get(0).getString("partrejbillnos"));
        assertQty("4", orderQty(9002, "suminstockretqty"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("[\"manualorderlogisticstatus\",[1],{}]"));
    }

    @Test
    void unauditReversesReturnBillsOnly() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/d3-instock-unaudit.json");
        assertEquals("A", Host.get("pur_instock", 2L).getString("billstatus"));
        assertEquals("G", Host.get("pm_purrefundapplybill", 601L).getString("cfmstatus"));
        assertQty("1", orderQty(9002, "suminstockretqty"));
        assertQty("6", orderQty(9001, "suminstockqty"));
        assertTrue(JSON.toJSONString(out.get("calls")).contains("[\"manualorderlogisticstatus\",[2],{}]"));
    }
}

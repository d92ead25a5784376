/*
 * Runs job files of the 003_service and 001_common modules from this module, where their services
 * are looked up by name through ServiceFactory, then checks the bills left in the host store and
 * the calls it recorded. Host.get returns a copy, so a test that edits a stored bill must save it
 * back before calling a service.
 */
package kd.scm.pur.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pur.common.consts.APVerifyEntryVo;
import kd.scm.pur.common.util.StoreVerifyServiceDataUtil;
import kd.scm.pur.service.Jobs;

/** Jobs whose services are reached by name through ServiceFactory. */
@SuppressWarnings("unchecked")
class DispatchedJobsTest {
    /**
     * Resolved against the working directory, so the tests expect to run from a sibling module's
     * folder.
     */
    private static final String JOBS_003 = "../003_service/src/test/resources/jobs/";

    /**
     * Reads the first material row of the stored bill; a missing bill or an empty entry fails here
     * instead of giving a value.
     */
    private static BigDecimal unmatched(String entity, long id) {
        return Host.get(entity, id).getDynamicObjectCollection("materialentry").get(0).getBigDecimal("unmatchqty");
    }

    @Test
    void activatedPmChangeConfirmsTheOrderChangeAndMakesThePurchaseChangeBill() throws Exception {
        Map<String, Object> out = Runner.runFile(JOBS_003 + "active-pur-order-change.json");
        Map<String, Object> xBill = ((List<Map<String, Object>>) ((Map<String, Object>) out.get("entities")).get("pur_xorder")).get(0);
        assertEquals(41L, xBill.get("sourcebillid"));
        assertEquals("qty down", xBill.get("remark"));
        assertEquals(8L, ((List<Map<String, Object>>) xBill.get("materialentry")).get(0).get("qty"));
        assertEquals("B", Host.get("pur_order", 41L).getString("changestatus"));
        assertEquals(Collections.singletonList(31L), ((List<Object>) ((List<Map<String, Object>>) out.get("calls")).get(0).get("args")).get(2));
    }

    @Test
    void bizvalidOfTheOtherPmChangeTracksItsOwnBills() throws Exception {
        // Renames every pm_xpurorderbill in the job text to pm_xspurorderbill and runs bizvalid
        // instead, expecting the same tracked id 31 and source order 41.
        JSONObject job = JSON.parseObject(Jobs.load("active-pur-order-change.json").toJSONString().replace("pm_xpurorderbill", "pm_xspurorderbill"));
        job.getJSONObject("run").put("operation", "bizvalid");
        Map<String, Object> out = Runner.run(job);
        assertEquals(Collections.singletonList(31L), ((List<Object>) ((List<Map<String, Object>>) out.get("calls")).get(0).get("args")).get(2));
        assertEquals(41L, ((List<Map<String, Object>>) ((Map<String, Object>) out.get("entities")).get("pur_xorder")).get(0).get("sourcebillid"));
    }

    @Test
    void unmatchQtyAddWritesTheErpUnverifiedQtyAndRemoveRestoresIt() throws Exception {
        Runner.runFile(JOBS_003 + "unmatch-qty-update.json");
        // compareTo is used so that scale does not matter: 6 and 6.00 both pass.
        assertEquals(0, new BigDecimal("6").compareTo(unmatched("pur_instock", 2L)));
        assertEquals(0, new BigDecimal("6").compareTo(unmatched("pur_check", 3L)));
        assertEquals(0, new BigDecimal("12").compareTo(Host.get("pur_instock", 2L).getDynamicObjectCollection("materialentry").get(0).getBigDecimal("unmatchbaseqty")));

        DynamicObject erpBill = Host.get("im_purinbill", 1L);
        // Setting the ERP stock-in's unverified quantity to 10 and saving it gives the value the
        // removal below restores.
        erpBill.getDynamicObjectCollection("billentry").get(0).set("unverifyqty", new BigDecimal("10"));
        Host.save(erpBill);
        // Bill ids and entry data go as JSON array text; isAdd false asks for the removal rather
        // than the add.
        Map<String, Object> param = new HashMap<>();
        param.put("verifyRelation", "appurin");
        param.put("verifyBillIds", "[1]");
        param.put("executeData", "[11]");
        param.put("isAdd", false);
        DispatchServiceHelper.invokeBizService("scm", "pur", "PurStockUnMatchDataUpdateService", "executeUnMatchQty", param);
        assertEquals(0, new BigDecimal("10").compareTo(unmatched("pur_instock", 2L)));
        assertEquals(0, new BigDecimal("10").compareTo(unmatched("pur_check", 3L)));
    }

    @Test
    void verifyDataHandsTheWriteBackToTheUnmatchServiceAndLogsIt() throws Exception {
        Map<String, Object> out = Runner.runFile("../001_common/src/test/resources/jobs/verify-unmatch-handoff.json");
        // The unmatch service reached from the verify data leaves receipt 2 at 3, and the second
        // recorded call is its success log.
        assertEquals(0, new BigDecimal("3").compareTo(unmatched("pur_receipt", 2L)));
        List<Map<String, Object>> calls = (List<Map<String, Object>>) out.get("calls");
        assertEquals("successlog", ((Map<String, Object>) ((List<Object>) calls.get(1).get("args")).get(0)).get("logType"));
    }

    @Test
    void verifyDataQueuesARetryWhenTheWriteBackFails() throws Exception {
        Runner.runFile("../001_common/src/test/resources/jobs/verify-unmatch-handoff.json");
        // After the job has set up the data, storing verify data again with an empty
        // APVerifyEntryVo for entry 11 must end with a task run, the last call recorded.
        StoreVerifyServiceDataUtil.storeVerifyDataFactory("appurin", Collections.singleton(1L),
                Collections.singletonMap(11L, new APVerifyEntryVo()), true);
        List<Map<String, Object>> calls = Host.calls();
        assertEquals("ScDataHandleTaskHelper.executeTask", calls.get(calls.size() - 1).get("call"));
    }
}

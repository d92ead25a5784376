/*
 * Runs joint-plugin job files through the host and checks the single outgoing service call each
 * job records, meaning the service method it names and the parameter map built from the bills. The
 * helper sent asserts that exactly one call was made and unwraps its first argument, so each test
 * reads only the paramMap. Other tests cover a refused job, which makes no call, and plug-ins that
 * assemble no parameters at all.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Runner;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;

@SuppressWarnings("unchecked")
class JointPluginJobsTest {

    /**
     * Job names resolve to files under src/test/resources/jobs with a .json suffix, relative to
     * the module's working directory.
     */
    private static Map<String, Object> run(String job) throws Exception {
        return Runner.runFile("src/test/resources/jobs/" + job + ".json");
    }

    /** The call the job sent: service.method and its parameter map. */
    private static Map<String, Object> sent(Map<String, Object> out, String serviceMethod) {
        List<Map<String, Object>> calls = (List<Map<String, Object>>) out.get("calls");
        // A job that makes no call, or more than one, fails here before any field is read.
        assertEquals(1, calls.size());
        // The call's args list holds the request map as its first element, and serviceName and
        // methodName are joined with a dot to match the expected name.
        Map<String, Object> args = (Map<String, Object>) ((List<Object>) calls.get(0).get("args")).get(0);
        assertEquals(serviceMethod, args.get("serviceName") + "." + args.get("methodName"));
        return (Map<String, Object>) args.get("paramMap");
    }

    @Test
    void inBillByOmPushesToTheOmCompletionBill() throws Exception {
        Map<String, Object> param = sent(run("batch-inbill-by-om"), "OmPurOrderOpmService.omPurOrderBillPush");
        assertEquals("pm_om_purorderbill>im_mdc_omcmplinbill", param.get("sourceEntity") + ">" + param.get("targetEntity"));
        // rowSalOutInfoMap maps each sales-out entry id to a list of row maps, and each key in a
        // row carries that entry id as a suffix, as in qty_9011.
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<String, Object>) param.get("rowSalOutInfoMap")).get("9011")).get(0);
        assertEquals("5", row.get("qty_9011"));
        assertEquals("2024-01-05 08:00:00", row.get("proddate_9011"));
        assertEquals("om_to_cmplin", param.get("botpNumber"));
    }

    @Test
    void inBillGroupsRowsByOrderEntryAndDropsRowsWithoutOrder() throws Exception {
        Map<String, Object> param = sent(run("batch-inbill"), "IPurSalOutStockToReceive.salOutStockToReceive");
        assertEquals("im_purinbill", param.get("targetEntity"));
        // Only order entry 9001 appears in pushOrderData, and it holds the single sales-out entry
        // 9011.
        assertEquals(Collections.singletonMap("9001", Collections.singletonList(9011L)), param.get("pushOrderData"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) param.get("rowSalOutInfoMap")).get("9011");
        // A row without a remark still carries the key, with an empty string as its value.
        assertEquals(Arrays.asList("urgent", ""), Arrays.asList(rows.get(0).get("remark_9011"), rows.get(1).get("remark_9011")));
        assertEquals(2, ((List<Object>) param.get("salOutEntryIds")).size());
    }

    @Test
    void receiveByPmOmIsRefused() throws Exception {
        Map<String, Object> out = run("batch-receive-by-pmom");
        // The refusal comes back as the exception text in result.error, and the calls list stays
        // empty, so no service was reached.
        assertEquals("kd.bos.exception.KDException: 暂不支持工序委外订单生成采购收货单。", ((Map<String, Object>) out.get("result")).get("error"));
        assertTrue(((List<Object>) out.get("calls")).isEmpty());
    }

    @Test
    void receiveFallsBackToTheDefaultsAndLeavesOutAZeroQty() throws Exception {
        Map<String, Object> param = sent(run("batch-receive"), "IPurSalOutStockToReceive.salOutStockToReceive");
        assertEquals("pm_purorderbill>im_purreceivebill", param.get("sourceEntity") + ">" + param.get("targetEntity"));
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<String, Object>) param.get("rowSalOutInfoMap")).get("9011")).get(0);
        // The row map holds exactly these three keys in this order, and no qty key is present.
        assertEquals(Arrays.asList("saloutNo_9011", "saloutId_9011", "saloutEntryId_9011"), Arrays.asList(row.keySet().toArray()));
    }

    @Test
    void confirmSendsThePmOmOrders() throws Exception {
        Map<String, Object> param = sent(run("order-confirm-by-om"), "OmPurOrderOpmService.writeBackStatus");
        assertEquals("C", param.get("confirmstatus"));
        // ids lists the two orders 9001 and 9003, in that order.
        assertEquals(Arrays.asList(9001L, 9003L), param.get("ids"));
    }

    @Test
    void logisticsByOmSendsThePmOmOrdersOfTheConfiguredStatus() throws Exception {
        Map<String, Object> param = sent(run("logistics-status-by-om"), "OmPurOrderOpmService.writeBackStatus");
        assertEquals("C", param.get("logisticsstatus"));
        assertEquals(Collections.singletonList(9001L), param.get("ids"));
    }

    @Test
    void logisticsSendsTheOtherOrdersOfTheConfiguredStatus() throws Exception {
        Map<String, Object> param = sent(run("logistics-status"), "PmSupColService.upLogisticsStatus");
        assertEquals("C", param.get("status"));
        assertEquals(Collections.singletonList(9003L), param.get("ids"));
    }

    @Test
    void verifyOmAsksForTheUnverifiedQtyOfTheSourceEntries() throws Exception {
        Map<String, Object> param = sent(run("verify-unverifyqty-om"), "MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService.getUnVerifyQty");
        assertEquals("im_mdc_omcmplinbill", param.get("entity"));
        // entryIdList is sent as a string holding a bracketed list, not as a list object.
        assertEquals("[11]", param.get("entryIdList"));
    }

    @Test
    void verifyAsksForTheUnverifiedQtyOfTheSourceEntries() throws Exception {
        Map<String, Object> out = run("verify-unverifyqty");
        Map<String, Object> param = sent(out, "InvBillPurInfoService.getRecOrInBillUnVerifyQty");
        assertEquals("im_purreceivebill", param.get("entity"));
        assertEquals("[11]", param.get("entryIdList"));
        // The result also gives the caller the parameter type GATHERMAP.
        assertEquals("GATHERMAP", ((Map<String, Object>) out.get("result")).get("paramType"));
    }

    @Test
    void validLogisticsSendsThePmOmOrders() throws Exception {
        Map<String, Object> param = sent(run("xorder-valid-logistics-by-om"), "OmPurOrderOpmService.writeBackStatus");
        assertEquals("D", param.get("logisticsstatus"));
        assertEquals(Collections.singletonList(9001L), param.get("ids"));
    }

    @Test
    void nothingIsSentWithoutOneValueOptionOrForAnotherSourceBillType() throws Exception {
        // The job runs only to load its bills into the host, and the assertions below call
        // assembleJointParam directly.
        run("logistics-status");
        Map<String, String> params = new HashMap<>();
        params.put("sceneEntity", "pur_order");
        params.put("logstatus", "B,C");
        // With logstatus holding two values, the logistics plug-in builds no parameters and
        // returns null.
        assertNull(ScMultiDataHandleServiceHelper.assembleJointParam(PurOrderLogisticsStatusForCosmicStdPlugin.class.getName(),
                Collections.singletonList(Host.get("pur_receipt", 5L)), params));
        // A source bill type of im_mdc_omcmplinbill makes the verify plug-in return null as well.
        assertNull(ScMultiDataHandleServiceHelper.assembleJointParam(PurVerifyCheckStockBillStdForSelfPlugin.class.getName(),
                Collections.singletonList(Host.get("pur_receipt", 5L)), Collections.singletonMap("srcbilltype", "im_mdc_omcmplinbill")));
    }
}

/*
 * Runs the cg, dl and xy invoice jobs through the host runner and checks the request each service
 * builds, the reply it parses and whether it confirms receipt. The xy test also calls
 * XyEcInvoiceService directly on a stored address. The runner returns a map whose "result" list
 * the tests index by step and whose "calls" list records outside calls. results and calls read
 * these two keys.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormModel;
import host.Host;
import host.Json;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;

@SuppressWarnings("unchecked")
class EcInvoiceServiceTest {

    private static List<Object> results(Map<String, Object> out) {
        return (List<Object>) out.get("result");
    }

    /**
     * Serialises the whole call log to JSON so a test can search it for a message or method name
     * with contains.
     */
    private static String calls(Map<String, Object> out) {
        return JSON.toJSONString(out.get("calls"));
    }

    @Test
    void cgBuildsRequestParsesReplyAndConfirmsReceipt() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/cg-invoice.json");
        Map<String, Object> param = (Map<String, Object>) results(out).get(0);
        // The four bill-to address levels are joined with slashes so one assertion checks all of
        // them.
        assertEquals("11/1101/110101/0", param.get("billToProvince") + "/" + param.get("billToCity") + "/"
                + param.get("billToCounty") + "/" + param.get("billToTown"));
        assertEquals("ACME", param.get("billToParty"));
        assertEquals("339", param.get("invoicePrice"));
        // markId and settlementId must carry one and the same value.
        assertEquals(param.get("markId"), param.get("settlementId"));
        Map<String, Object> result = (Map<String, Object>) results(out).get(1);
        assertEquals(PurEcInvoiceEnum.INVOICEFAILED.getVal(), result.get("invoiceState"));
        // The second step's output marks the invoice failed, and its first error text ends with
        // ":title missing".
        assertTrue(((List<String>) result.get("errorInfo")).get(0).endsWith(":title missing"));
        String confirmed = JSON.toJSONString(results(out).get(2));
        // Only C9 reaches the receipt confirmation and C1 is left out. The call log then holds the
        // failure message for order C9.
        assertTrue(confirmed.contains("C9") && !confirmed.contains("C1"));
        assertTrue(calls(out).contains("订单C9确认收货失败"));
    }

    @Test
    void dlUsesItsOwnAddressCodesAndCountsInvoices() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/dl-invoice.json");
        Map<String, Object> param = (Map<String, Object>) results(out).get(0);
        assertEquals("11", param.get("billToProvince"));
        assertEquals("2", param.get("invoiceNum"));
        assertEquals("a@b.c", param.get("billToEmail"));
        assertEquals(PurEcInvoiceEnum.HANDLING.getVal(), ((Map<String, Object>) results(out).get(1)).get("invoiceState"));
    }

    @Test
    void xyConfirmsNothingAndNeedsThreeAddressLevels() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/xy-invoice.json");
        assertEquals("31", ((Map<String, Object>) results(out).get(0)).get("billToProvince"));
        assertTrue(calls(out).contains("西域商城订单无需确认收货。"));
        // The xy service logs that no confirmation is needed and never calls confirmOrderReceive.
        assertFalse(calls(out).contains("confirmOrderReceive"));

        Host.reset();
        // Address 9001 holds only two levels in longnumber_xy, so building the submit parameter
        // must throw with the three-level message.
        Host.save(Json.toBill("bd_address", JSON.parseObject("{id:9001,longnumber_xy:'31_3101'}")));
        FormModel form = new FormModel(Json.toBill("model", JSON.parseObject("{revaddress:'9001'}")));
        KDEcInvoiceException error = assertThrows(KDEcInvoiceException.class,
                () -> new XyEcInvoiceService().packageEcSubmitParam(form, new DynamicObjectCollection()));
        assertEquals("西域开票异常：地址没有3级编码。", error.getMessage());
    }
}

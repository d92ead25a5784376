package kd.scm.pur.common.ecinvoice.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormModel;
import host.FormView;
import host.Host;
import host.Json;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.pur.common.ecinvoice.EcInvoiceFactory;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;

class EcInvoiceServiceTest {

    @BeforeEach
    void store() {
        Host.reset();
        Host.save(bill("bd_address", "{id:9001,longnumber_cg:'11_1101_110101',longnumber_dl:'21_2101_210101',longnumber_xy:'31_3101'}"));
        Host.save(bill("pbd_order_cg", "{id:7001,orderid:'C1'}"));
    }

    private static DynamicObject bill(String entity, String json) {
        return Json.toBill(entity, JSON.parseObject(json));
    }

    private static FormModel form() {
        return new FormModel(bill("model", "{revaddress:'9001',title:'ACME',address:'Road 1',phone:'555',email:'a@b.c'}"));
    }

    private static DynamicObjectCollection rows() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(bill("rows", "{orderid:'C1',amount:100,tax:13,taxamount:113}"));
        rows.add(bill("rows", "{orderid:'C2',amount:200,tax:26,taxamount:226}"));
        return rows;
    }

    @Test
    void cgBuildsRequestParsesReplyAndConfirmsReceipt() {
        CgEcInvoiceService service = new CgEcInvoiceService();
        EcInvSubmitParam param = service.packageEcSubmitParam(form(), rows());
        assertEquals(Arrays.asList("11", "1101", "110101", "0"),
                Arrays.asList(param.getBillToProvince(), param.getBillToCity(), param.getBillToCounty(), param.getBillToTown()));
        assertEquals("ACME", param.getBillToParty());
        assertEquals("Road 1", param.getInvoiceAddress());
        assertEquals(param.getMarkId(), param.getSettlementId());
        assertEquals("339", param.getInvoicePrice());
        assertEquals(0, new BigDecimal("39").compareTo(param.getTax()));

        Map<String, Map<String, Object>> reply = new HashMap<>();
        reply.put("cg", new HashMap<>(Collections.singletonMap("success", false)));
        reply.get("cg").put("resultMessage", "title missing");
        EcInvSubmitResult result = service.parseResult(param, reply);
        assertFalse(result.isSuccess());
        assertEquals(PurEcInvoiceEnum.INVOICEFAILED.getVal(), result.getInvoiceState());
        assertTrue(result.getErrorInfo().get(0).endsWith(":title missing"));

        EcConfirmRecParam confirm = new EcConfirmRecParam();
        confirm.setEcChildOrderIds(Arrays.asList("C1", "C9"));
        service.confirmReceipt(confirm, new FormView());
        List<Map<String, Object>> calls = Host.calls();
        assertEquals(3, calls.size());
        assertTrue(String.valueOf(((Object[]) calls.get(2).get("args"))[0]).contains("C9"));
        assertFalse(String.valueOf(((Object[]) calls.get(2).get("args"))[0]).contains("C1"));
    }

    @Test
    void dlUsesItsOwnAddressCodesAndCountsInvoices() {
        EcInvSubmitParam param = new DlEcInvoiceService().packageEcSubmitParam(form(), rows());
        assertEquals("21", param.getBillToProvince());
        assertEquals("210101", param.getBillToCounty());
        assertEquals("2", param.getInvoiceNum());
        assertEquals("a@b.c", param.getBillToEmail());
    }

    @Test
    void xyNeedsThreeAddressLevelsAndConfirmsNothing() {
        KDEcInvoiceException error = assertThrows(KDEcInvoiceException.class,
                () -> new XyEcInvoiceService().packageEcSubmitParam(form(), rows()));
        assertEquals("西域开票异常：地址没有3级编码。", error.getMessage());

        new XyEcInvoiceService().confirmReceipt(new EcConfirmRecParam(), new FormView());
        assertEquals(1, Host.calls().size());
        assertEquals("西域商城订单无需确认收货。", ((Object[]) Host.calls().get(0).get("args"))[0]);
    }

    @Test
    void factoryPicksThePlatformService() {
        assertEquals("dl", EcInvoiceFactory.getEcInvoiceServiceBySource("dl").getPlatform());
        assertEquals("pbd_order_jd", EcInvoiceFactory.getEcInvoiceServiceBySource("jd").getEcOrderEntityKey());
    }
}

package kd.scm.pur.service;

import static kd.scm.pur.service.Jobs.at;
import static kd.scm.pur.service.Jobs.bills;
import static kd.scm.pur.service.Jobs.run;
import static kd.scm.pur.service.Jobs.same;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

class PurInvoiceServiceTest {

    @Test
    void generatePublicReimburseBillLinksTheEcInvoiceWithItsTaxRate() throws Exception {
        Map<String, Object> out = run("invoice-public-reimburse.json");
        assertEquals(true, at(out, "result", "success"));
        Object bill = at(bills(out, "er_publicreimbursebill"), 0);
        same("211.32", at(bill, "expenseentryentity", 0, "expenseamount"));
        assertEquals("N01", at(bill, "invoiceentry", 0, "invoiceno"));
        // tax 11.32 on 200.00 at scale 4, found through the receipt entry's order entry
        assertEquals("5.6600", at(bill, "invoiceentry", 0, "alltaxrate"));
        // the two invoices share code C01 and differ by number: both are copied
        assertEquals("N02", at(bill, "invoiceentry", 1, "invoiceno"));
        // 226.00 less the returned 113.00, on the row and (from 437.32) on the header
        same("113", at(bill, "expenseentryentity", 1, "expenseamount"));
        same("324.32", at(bill, "approveamount"));
        assertEquals("N02", at(bill, "expenseentryentity", 1, "invoiceno_entry"));
        assertEquals(String.valueOf(at(bill, "expenseentryentity", 1, "id")), at(bill, "invoiceandexpense", 1, "expenseentryid"));
        assertEquals(String.valueOf(at(bill, "invoiceentry", 1, "id")), at(bill, "invoiceandexpense", 1, "invoiceentryid"));
        // the rule's convert plug-in: the company of the receipt's department
        assertEquals(2L, at(bill, "company"));
    }

    @Test
    void accountEntryPairsTheOriginalAndTheLocalAmounts() throws Exception {
        JSONObject job = Jobs.load("invoice-public-reimburse.json");
        JSONObject receipt = job.getJSONObject("data").getJSONArray("pur_receipt").getJSONObject(0);
        // the header total in local currency, at twice the original
        receipt.put("sumtaxamount", 874.64);
        receipt.put("accountentry", JSON.parseArray("[{\"id\": 231, \"payeraccount\": \"622200001111\"}]"));
        Object account = at(bills(Runner.run(job), "er_publicreimbursebill"), 0, "accountentry", 0);
        // original: the expense rows 211.32 + 113; local: the header less the return, 874.64 - 113
        same("324.32", at(account, "orireceiveamount"));
        same("324.32", at(account, "oriaccnotpayamount"));
        same("761.64", at(account, "receiveamount"));
        same("761.64", at(account, "accnotpayamount"));
    }

    @Test
    void failedSaveOfTheLinkedBillFailsTheCall() throws Exception {
        JSONObject job = Jobs.load("invoice-public-reimburse.json");
        JSONObject refuse = JSON.parseObject("{\"kind\": \"op\", \"entity\": \"er_publicreimbursebill\", \"operation\": \"save\", \"ids\": [],"
                + " \"validators\": [\"" + RefuseLinkedBill.class.getName() + "\"]}");
        job.put("run", new JSONArray(Arrays.asList(refuse, job.get("run"))));
        assertTrue(String.valueOf(at(Runner.run(job), "result", 1, "error")).contains("links refused"));
    }

    /** Refuses to save a reimburse bill holding invoice links, which only the linking save has. */
    public static class RefuseLinkedBill extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity entity : getDataEntities()) {
                if (!entity.getDataEntity().getDynamicObjectCollection("invoiceandexpense").isEmpty()) {
                    addErrorMessage(entity, "links refused");
                }
            }
        }
    }

    @Test
    void deletedReimburseBillClearsOnlyItsInvoices() throws Exception {
        Map<String, Object> out = run("invoice-after-reimburse-delete.json");
        assertEquals("", at(bills(out, "pur_invoice"), 0, "entryentity1", 0, "entrypaybillno"));
        // a row of the same invoice written by another bill keeps its link
        assertEquals("ER-3", at(bills(out, "pur_invoice"), 0, "entryentity1", 1, "entrypaybillno"));
        // INV-2 meets type 2 and ER-1 only on different rows: the entry conditions hold on one row
        assertEquals("ER-2", at(bills(out, "pur_invoice"), 1, "entryentity1", 0, "entrypaybillno"));
    }

    @Test
    void ecInvoiceResultMarksFailuresAndDeletesTheirInvoices() throws Exception {
        Map<String, Object> out = run("invoice-ec-result.json");
        assertEquals("D", at(bills(out, "pbd_order_cg"), 0, "invoicestate"));
        assertEquals("title not accepted", at(bills(out, "pbd_order_cg"), 0, "invoiceresult"));
        assertEquals("C", at(bills(out, "pbd_order_cg"), 1, "invoicestate"));
        List<?> invoices = (List<?>) bills(out, "pur_invoice");
        assertEquals(1, invoices.size());
        assertEquals("C", at(invoices, 0, "invoicestate"));
    }

    @Test
    void savedReimburseBillIsWrittenToItsInvoices() throws Exception {
        Map<String, Object> out = run("invoice-reimburse-write-back.json");
        assertEquals("ER-1", at(bills(out, "pur_invoice"), 0, "entryentity1", 0, "entrypaybillno"));
        assertEquals("2", at(bills(out, "pur_invoice"), 0, "entryentity1", 0, "entrypaytype"));
        // the invoice's row of another receipt line is left alone
        assertEquals(null, at(bills(out, "pur_invoice"), 0, "entryentity1", 1, "isentrypay"));
        assertEquals("ER-2", at(bills(out, "pur_invoice"), 1, "entryentity1", 0, "entrypaybillno"));
    }
}

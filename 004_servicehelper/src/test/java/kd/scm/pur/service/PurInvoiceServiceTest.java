package kd.scm.pur.service;

import static kd.scm.pur.service.Jobs.at;
import static kd.scm.pur.service.Jobs.bills;
import static kd.scm.pur.service.Jobs.run;
import static kd.scm.pur.service.Jobs.same;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PurInvoiceServiceTest {

    @Test
    void generatePublicReimburseBillLinksTheEcInvoiceWithItsTaxRate() throws Exception {
        Map<String, Object> out = run("h1-invoice-public-reimburse.json");
        assertEquals(true, at(out, "result", "success"));
        Object bill = at(bills(out, "er_publicreimbursebill"), 0);
        same("211.32", at(bill, "expenseentryentity", 0, "expenseamount"));
        assertEquals("N01", at(bill, "invoiceentry", 0, "invoiceno"));
        // tax 11.32 on 200.00 at scale 4, found through the receipt entry's order entry
        assertEquals("5.6600", at(bill, "invoiceentry", 0, "alltaxrate"));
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
    void deletedReimburseBillClearsOnlyItsInvoices() throws Exception {
        Map<String, Object> out = run("h2-invoice-after-reimburse-delete.json");
        assertEquals("", at(bills(out, "pur_invoice"), 0, "entryentity1", 0, "entrypaybillno"));
        // INV-2 meets type 2 and ER-1 only on different rows: the entry conditions hold on one row
        assertEquals("ER-2", at(bills(out, "pur_invoice"), 1, "entryentity1", 0, "entrypaybillno"));
    }

    @Test
    void ecInvoiceResultMarksFailuresAndDeletesTheirInvoices() throws Exception {
        Map<String, Object> out = run("h3-invoice-ec-result.json");
        assertEquals("D", at(bills(out, "pbd_order_cg"), 0, "invoicestate"));
        assertEquals("title not accepted", at(bills(out, "pbd_order_cg"), 0, "invoiceresult"));
        assertEquals("C", at(bills(out, "pbd_order_cg"), 1, "invoicestate"));
        List<?> invoices = (List<?>) bills(out, "pur_invoice");
        assertEquals(1, invoices.size());
        assertEquals("C", at(invoices, 0, "invoicestate"));
    }

    @Test
    void savedReimburseBillIsWrittenToItsInvoices() throws Exception {
        Map<String, Object> out = run("h4-invoice-reimburse-write-back.json");
        assertEquals("ER-1", at(bills(out, "pur_invoice"), 0, "entryentity1", 0, "entrypaybillno"));
        assertEquals("2", at(bills(out, "pur_invoice"), 0, "entryentity1", 0, "entrypaytype"));
        assertEquals("ER-2", at(bills(out, "pur_invoice"), 1, "entryentity1", 0, "entrypaybillno"));
    }
}

/*
 * Tests the business change of purchase order 1. It creates pur_xorder change bills and, on the
 * first change only, a msbd_changeresume record. byChangeBillNo searches the stored change bills
 * by changebillno and returns null when none matches.
 */
package kd.scm.pur.opplugin.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Runner;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PurSrcBillBizChangeOpTest {

    private static DynamicObject byChangeBillNo(String changeBillNo) {
        return Host.all("pur_xorder").stream().filter(x -> changeBillNo.equals(x.getString("changebillno"))).findFirst().orElse(null);
    }

    @Test
    void bizchangeMakesTheChangeBillAndMarksTheOrderChanging() throws Exception {
        // After one change, the order is in status B. Change bill PO-1_1 points back to order 1,
        // is in status A with version 2, has one material row and carries a change date.
        Runner.runFile("src/test/resources/jobs/order-bizchange.json");
        assertEquals("B", Host.get("pur_order", 1L).getString("changestatus"));
        DynamicObject xBill = byChangeBillNo("PO-1_1");
        assertEquals(1L, xBill.get("sourcebillid"));
        assertEquals("A", xBill.getString("changestatus"));
        assertEquals("2", xBill.getString("version"));
        assertEquals(1, xBill.getDynamicObjectCollection("materialentry").size());
        assertTrue(xBill.getDate("changebizdate") != null);
    }

    @Test
    void firstBizchangeWritesTheZerothBillAndResumeALaterOneDoesNot() throws Exception {
        Runner.runFile("src/test/resources/jobs/order-bizchange.json");
        // The first change also writes a zeroth bill, PO-1_0, in status D. It writes one resume
        // record pointing at that bill, with change number 0 and creator 7.
        DynamicObject zeroth = byChangeBillNo("PO-1_0");
        assertEquals("D", zeroth.getString("changestatus"));
        List<DynamicObject> resumes = Host.all("msbd_changeresume");
        assertEquals(1, resumes.size());
        assertEquals(zeroth.getLong("id"), resumes.get(0).getLong("xbillid"));
        assertEquals(0L, resumes.get(0).getLong("currentchangenumber"));
        assertEquals(7L, resumes.get(0).getLong("xcreator"));
        assertEquals("pur_xorder", resumes.get(0).getString("xbillentity"));
        assertEquals("pur_order", resumes.get(0).getString("srcbillentity"));

        OperateOption option = OperateOption.create();
        // A second change, made directly through OperationServiceHelper, brings the change bills
        // to three but adds no resume record. It leaves changemodel 90 and the change entity in
        // the option's variables.
        assertTrue(OperationServiceHelper.executeOperate("bizchange", "pur_order", new Object[]{1L}, option).isSuccess());
        assertEquals(3, Host.all("pur_xorder").size());
        assertEquals(1, Host.all("msbd_changeresume").size());
        assertEquals("90", option.getVariableValue("changemodel"));
        assertEquals("pur_xorder", option.getVariableValue("xBillEntityID"));
    }
}

/*
 * Drives the red receipt return-back service through BaseECService.execute with a map of
 * businesskeys, entityname and operator, after a job has loaded the receipts into the host. The
 * tests check that a full run reports success, that the delete operator removes a bill directly
 * while another operator leaves it alone, and that a refused unsubmit or delete surfaces as
 * KDBizException. Refuse is registered as an operation plug-in to force those refusals.
 */
package kd.scm.pur.service.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Runner;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RedReceiptInstockReturnBackServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void unsubmitThenDeleteAndReportSuccess() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/red-receipt-return-back.json");
        assertEquals(Boolean.TRUE, ((Map<String, Object>) out.get("result")).get("success"));
        List<Object> receipts = (List<Object>) ((Map<String, Object>) out.get("entities")).get("pur_receipt");
        // One receipt remains after the run, and the runner recorded two calls.
        assertEquals(1, receipts.size());
        assertEquals(2, ((List<Object>) out.get("calls")).size());
    }

    @Test
    void deleteRunsDirectlyAndAnyOtherOperatorDoesNothing() throws Exception {
        Runner.runFile("src/test/resources/jobs/red-receipt-return-back.json");
        Map<String, Object> param = new HashMap<>();
        param.put("businesskeys", java.util.Collections.singletonList(2L));
        param.put("entityname", "pur_receipt");
        // The service does not act on the audit operator, so receipt 2 must still exist
        // afterwards.
        param.put("operator", "audit");
        BaseECService.execute(RedReceiptInstockReturnBackService.class.getName(), param);
        assertNotNull(Host.get("pur_receipt", 2L));
        param.put("operator", "delete");
        BaseECService.execute(RedReceiptInstockReturnBackService.class.getName(), param);
        assertNull(Host.get("pur_receipt", 2L));
    }

    @Test
    void aRefusedUnsubmitOrDeleteFailsTheStep() throws Exception {
        Runner.runFile("src/test/resources/jobs/red-receipt-return-back.json");
        Map<String, Object> param = new HashMap<>();
        param.put("businesskeys", Collections.singletonList(2L));
        param.put("entityname", "pur_receipt");
        param.put("operator", "unsubmit");
        // Registering Refuse on unsubmit cancels that operation, and the service turns the
        // cancellation into a KDBizException.
        OperationServiceHelper.register("pur_receipt", "unsubmit", null, Collections.singletonList(Refuse.class.getName()));
        assertThrows(KDBizException.class, () -> BaseECService.execute(RedReceiptInstockReturnBackService.class.getName(), param));
        param.put("operator", "delete");
        OperationServiceHelper.register("pur_receipt", "delete", null, Collections.singletonList(Refuse.class.getName()));
        assertThrows(KDBizException.class, () -> BaseECService.execute(RedReceiptInstockReturnBackService.class.getName(), param));
        // Receipt 2 survives both refused steps.
        assertNotNull(Host.get("pur_receipt", 2L));
    }

    /** Cancels the operation it is registered for. */
    public static class Refuse extends AbstractOperationServicePlugIn {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            // Cancelling in beforeExecuteOperationTransaction stops the operation before its
            // transaction and gives "refused" as the message.
            e.setCancel(true);
            e.setCancelMessage("refused");
        }
    }
}

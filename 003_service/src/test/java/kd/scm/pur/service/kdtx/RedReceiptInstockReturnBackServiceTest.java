package kd.scm.pur.service.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Runner;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

class RedReceiptInstockReturnBackServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void i15UnsubmitThenDeleteAndReportSuccess() throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/i15-red-receipt-return-back.json");
        assertEquals(Boolean.TRUE, ((Map<String, Object>) out.get("result")).get("success"));
        List<Object> receipts = (List<Object>) ((Map<String, Object>) out.get("entities")).get("pur_receipt");
        assertEquals(1, receipts.size());
        assertEquals(2, ((List<Object>) out.get("calls")).size());
    }

    @Test
    void deleteRunsDirectlyAndAnyOtherOperatorDoesNothing() throws Exception {
        Runner.runFile("src/test/resources/jobs/i15-red-receipt-return-back.json");
        Map<String, Object> param = new HashMap<>();
        param.put("businesskeys", java.util.Collections.singletonList(2L));
        param.put("entityname", "pur_receipt");
        param.put("operator", "audit");
        BaseECService.execute(RedReceiptInstockReturnBackService.class.getName(), param);
        assertNotNull(Host.get("pur_receipt", 2L));
        param.put("operator", "delete");
        BaseECService.execute(RedReceiptInstockReturnBackService.class.getName(), param);
        assertNull(Host.get("pur_receipt", 2L));
    }
}

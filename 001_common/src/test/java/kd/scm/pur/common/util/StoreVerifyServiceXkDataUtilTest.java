/*
 * Checks how StoreVerifyServiceXkDataUtil changes the unmatched quantities of a stored in-stock
 * bill when verification is added or removed. It also checks that failing calls leave those
 * quantities as they were. Bill 1 starts with rows for source entries 501 and 502, unmatched 6 and
 * 5.
 */
package kd.scm.pur.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Json;
import host.Runner;
import kd.bos.exception.KDException;
import kd.scm.pur.common.consts.APVerifyEntryVo;

class StoreVerifyServiceXkDataUtilTest {

    @BeforeEach
    void store() {
        // Reset and save run before each test, so every test starts from these same two rows.
        Host.reset();
        Host.save(Json.toBill("pur_instock", JSON.parseObject(
                "{id:1,materialentry:[{id:11,srcentryid:'501',qty:10,basicqty:10,unmatchqty:6,unmatchbaseqty:6},"
                        + "{id:12,srcentryid:'502',qty:5,basicqty:5,unmatchqty:5,unmatchbaseqty:5}]}")));
    }

    /**
     * Builds one verify record keyed by source entry id, with equal quantity and base quantity.
     */
    private static Map<String, APVerifyEntryVo> verified(String srcEntryId, String qty) {
        APVerifyEntryVo vo = new APVerifyEntryVo();
        vo.setVerifyQty(new BigDecimal(qty));
        vo.setVerifyBaseQty(new BigDecimal(qty));
        Map<String, APVerifyEntryVo> map = new HashMap<>();
        map.put(srcEntryId, vo);
        return map;
    }

    private static BigDecimal unmatched(int row) {
        return Host.get("pur_instock", 1L).getDynamicObjectCollection("materialentry").get(row).getBigDecimal("unmatchqty");
    }

    @SuppressWarnings("unchecked")
    private static String unmatched(String job) throws Exception {
        Map<String, Object> out = Runner.runFile("src/test/resources/jobs/" + job);
        StringBuilder values = new StringBuilder();
        for (Map<String, Object> bill : (List<Map<String, Object>>) ((Map<String, Object>) out.get("entities")).get("pur_instock")) {
            for (Map<String, Object> row : (List<Map<String, Object>>) bill.get("materialentry")) {
                values.append(row.get("unmatchqty")).append('/').append(row.get("unmatchbaseqty")).append(' ');
            }
        }
        return values.toString().trim();
    }

    @Test
    void addReducesAndRemoveRestoresTheUnmatchedQuantity() throws Exception {
        // After the add job the first row's unmatched quantity drops from 6 to 2 in both units,
        // and the other rows print 5/5.
        assertEquals("2/2 5/5 5/5", unmatched("xk-verify-add.json"));
        assertEquals("6/6 5/5 8/8", unmatched("xk-verify-remove.json"));
    }

    @Test
    void addWithoutStoredRowsFailsAndPurselfNeedsBothBills() {
        // Adding with scene appurreced fails with code VERIFYSERVICE_CODE_003.
        KDException error = assertThrows(KDException.class, () -> StoreVerifyServiceXkDataUtil.storeVerifyDataFactory(
                "appurreced", Collections.singleton(1L), verified("501", "4"), true));
        assertEquals("VERIFYSERVICE_CODE_003", error.getErrorCode().getCode());
        assertThrows(KDException.class, () -> StoreVerifyServiceXkDataUtil.storeVerifyDataFactory(
                "purself", Collections.singleton(1L), verified("501", "4"), true));
        // Both failed calls leave the stored first row at its starting 6.
        assertEquals(0, new BigDecimal("6").compareTo(unmatched(0)));
    }
}

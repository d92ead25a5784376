/*
 * Runs one job that calls the available-stock basic quantity service several times and checks each
 * output by its index in the result list.
 */
package kd.scm.pur.service.bill;

import static kd.scm.pur.service.Jobs.at;
import static kd.scm.pur.service.Jobs.run;
import static kd.scm.pur.service.Jobs.same;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PurAvailableStockBasicQtyServiceTest {

    @Test
    void orderAndStockBasicQuantities() throws Exception {
        Object result = run("available-basic-qty.json").get("result");
        // 10 ordered, 5 stocked in, 2 of them returned
        assertEquals("7", at(result, 0, "E1"));
        // Entry E9 here and bill 3009 below come out as "0", not as missing values.
        assertEquals("0", at(result, 0, "E9"));
        assertEquals("6", at(result, 1, "3001"));
        assertEquals("0", at(result, 1, "3009"));
        same("5", at(result, 2, "11", "availablebasicqty"));
        same("7", at(result, 3, "11"));
        assertEquals(Collections.singletonList("sumreceiptbaseqty"), at(result, 4));
        assertEquals("[\"save\",\"submit\",\"audit\"]", at(result, 5, "operatekey"));
        assertEquals(Collections.singletonList("materialentry.basicqty"), at(result, 6));
        same("14", at(result, 7, "501", "unmatchbaseqty"));
        same("7", at(result, 8, "2001"));
    }
}

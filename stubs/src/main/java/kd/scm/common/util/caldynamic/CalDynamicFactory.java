package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's calculator factory; amounts are rounded to 2 decimals, half up.
 */
public class CalDynamicFactory {

    public ICalDynamic createCal() {
        return new ICalDynamic() {
            public void calEntryUnmatchAmt(DynamicObject bill, String entryKey) {
                bill.getDynamicObjectCollection(entryKey).forEach(row -> row.set("unmatchamt", times(row, "unmatchqty", "price")));
            }

            public void calEntryUnmatchAmount(DynamicObject bill, String entryKey) {
                bill.getDynamicObjectCollection(entryKey).forEach(row -> row.set("unmatchamount", times(row, "unmatchqty", "taxprice")));
            }

            public void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex) {
                DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
                BigDecimal amount = times(row, "qty", "price");
                BigDecimal taxAmount = times(row, "qty", "taxprice");
                row.set("amount", amount);
                row.set("taxamount", taxAmount);
                row.set("tax", taxAmount.subtract(amount));
            }
        };
    }

    private static BigDecimal times(DynamicObject row, String qty, String price) {
        return row.getBigDecimal(qty).multiply(row.getBigDecimal(price)).setScale(2, RoundingMode.HALF_UP);
    }
}

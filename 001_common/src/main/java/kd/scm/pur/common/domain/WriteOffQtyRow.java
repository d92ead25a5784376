/*
 * Keeps two running BigDecimal totals, a basic quantity and a quantity, that both start at zero
 * and only grow through their add methods.
 */
package kd.scm.pur.common.domain;

import java.io.Serializable;
import java.math.BigDecimal;

public final class WriteOffQtyRow implements Serializable {

    private BigDecimal basicQtyValue = BigDecimal.ZERO;

    private BigDecimal qtyValue = BigDecimal.ZERO;

    public BigDecimal getBasicQtyValue() {
        return this.basicQtyValue;
    }

    public void addBasicQtyValue(BigDecimal basicQtyValue) {
        // BigDecimal.add throws NullPointerException on null, so callers must pass zero rather
        // than null for an empty amount.
        this.basicQtyValue = this.basicQtyValue.add(basicQtyValue);
    }

    public BigDecimal getQtyValue() {
        return this.qtyValue;
    }

    public void addQtyValue(BigDecimal qtyValue) {
        this.qtyValue = this.qtyValue.add(qtyValue);
    }
}

/*
 * Carries the child order ids of one receipt-confirmation call as a serializable list.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 确认收货入参：the platform child orders whose receipt is confirmed.
 */
public class EcConfirmRecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> ecChildOrderIds = new ArrayList<>();

    /**
     * Returns the live list, so ids added through it land in this param; it starts empty, not
     * null.
     */
    public List<String> getEcChildOrderIds() {
        return ecChildOrderIds;
    }

    public void setEcChildOrderIds(List<String> ecChildOrderIds) {
        this.ecChildOrderIds = ecChildOrderIds;
    }
}

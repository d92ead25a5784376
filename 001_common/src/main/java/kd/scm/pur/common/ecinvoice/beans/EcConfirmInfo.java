/*
 * Wraps one confirmation answer from a platform as three immutable strings, read once at
 * construction.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.io.Serializable;
import java.util.Map;

/**
 * @description 确认收货结果：one child order's confirmation, read from the keys errorMsg,
 * confirmState ("2" = failed) and childOrderId.
 */
public class EcConfirmInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String errorMsg;

    private final String confirmState;

    private final String childOrderId;

    /**
     * Each key is cast to String: a missing key gives null, and a value of another type throws
     * ClassCastException.
     */
    public EcConfirmInfo(Map<String, Object> map) {
        this.errorMsg = (String) map.get("errorMsg");
        this.confirmState = (String) map.get("confirmState");
        this.childOrderId = (String) map.get("childOrderId");
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getChildOrderId() {
        return childOrderId;
    }
}

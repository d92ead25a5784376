package kd.scm.pur.business.bean;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 发票推应付结果: one invoice, whether its payable bill was made, the payable bill numbers, or the
 * reason it was not.
 */
public class PushApBillResp {
    private boolean isPushSuccess;
    private Object billId;
    private Set<String> billnoSet = new LinkedHashSet<>();
    private String message = "";

    public boolean getIsPushSuccess() {
        return isPushSuccess;
    }

    public void setIsPushSuccess(boolean isPushSuccess) {
        this.isPushSuccess = isPushSuccess;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public Set<String> getBillnoSet() {
        return billnoSet;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

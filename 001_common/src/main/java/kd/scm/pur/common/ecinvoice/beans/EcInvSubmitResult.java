/*
 * Holds a platform's answer to one invoice request; the generic parseResult sets only markId and
 * leaves success, state and errors for the caller to set.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 开票申请结果：the parsed answer of a platform to an invoice submit. A missing
 * success flag counts as failure.
 */
public class EcInvSubmitResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String markId;

    private Boolean success;

    private String invoiceState;

    /**
     * Starts as an empty list, so a result with no errors returns an empty list rather than null,
     * unless a setter passes null.
     */
    private List<String> errorInfo = new ArrayList<>();

    private String platform;

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    /**
     * Boolean.TRUE.equals avoids unboxing, so a null flag does not throw.
     */
    public boolean isSuccess() {
        return Boolean.TRUE.equals(success);
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getInvoiceState() {
        return invoiceState;
    }

    public void setInvoiceState(String invoiceState) {
        this.invoiceState = invoiceState;
    }

    public List<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(List<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}

/*
 * Holds one synced invoice; packageEcInvoiceInfo in the generic service fills every field from the
 * platform's JSON in one pass.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @description 统一封装对象：an invoice synced from an e-commerce platform.
 */
public class EcInvoiceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String markId;

    private String invoiceCode;

    private String invoiceNumber;

    private String invoiceDate;

    /**
     * Parsed from the JSON text with default "0", so a missing amount gives zero; text that is not
     * a number throws NumberFormatException.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal invoiceTax;

    /**
     * INVOICESUCCESS when the status map holds this invoice number, else HANDLING; a null map
     * always gives HANDLING.
     */
    private String invoiceState;

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    /**
     * Code and number come through optString, which yields a default string instead of null when
     * the key is missing.
     */
    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public void setInvoiceTax(BigDecimal invoiceTax) {
        this.invoiceTax = invoiceTax;
    }

    public String getInvoiceState() {
        return invoiceState;
    }

    public void setInvoiceState(String invoiceState) {
        this.invoiceState = invoiceState;
    }
}

/*
 * Holds every field of one invoice request as plain text or numbers, with a getter and setter per
 * field and no checks. The generic packaging in GenericEcInvoiceService fills only markId, title,
 * billToAddress, billToContact and orderIds; every other field stays null until a caller sets it.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * @description 开票申请入参：the invoice-submit request sent to an e-commerce platform.
 */
public class EcInvSubmitParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A fresh string id from DBServiceHelper.genStringId for each request in the generic
     * packaging; parseResult copies it into the result, so the answer can be matched to this
     * request.
     */
    private String markId;

    /**
     * One platform order id per report row, in row order; duplicate rows give duplicate ids, since
     * an ArrayList keeps them.
     */
    private List<String> orderIds;

    private String title;

    private String billToAddress;

    /**
     * The generic packaging stores the form's phone value here, not a contact name.
     */
    private String billToContact;

    private String bizInvoiceContent;

    private String billToParty;

    private String invoiceAddress;

    private String invoicePhone;

    /**
     * Four address levels, province first; getEcAddress in the generic service splits a long code
     * on underscores in this order, so a three-part code such as a_b_c yields no town level.
     */
    private String billToProvince;

    private String billToCity;

    private String billToCounty;

    private String billToTown;

    private String settlementId;

    /**
     * Plain text; the generic service's now() formats times as yyyy-MM-dd HH:mm:ss, but nothing
     * here checks the form.
     */
    private String invoiceDate;

    /**
     * Text, unlike amount and tax, so it holds whatever string the caller formats.
     */
    private String invoicePrice;

    /**
     * BigDecimal keeps scale, so 100.50 and 100.5 differ under equals but not under compareTo.
     */
    private BigDecimal amount;

    private BigDecimal tax;

    private String companyName;

    private String billToEmail;

    private String invoiceNum;

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    public List<String> getOrderIds() {
        return orderIds;
    }

    /**
     * Stores the list reference itself, so later changes to the caller's list show here.
     */
    public void setOrderIds(List<String> orderIds) {
        this.orderIds = orderIds;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBillToAddress() {
        return billToAddress;
    }

    public void setBillToAddress(String billToAddress) {
        this.billToAddress = billToAddress;
    }

    public String getBillToContact() {
        return billToContact;
    }

    public void setBillToContact(String billToContact) {
        this.billToContact = billToContact;
    }

    public String getBizInvoiceContent() {
        return bizInvoiceContent;
    }

    public void setBizInvoiceContent(String bizInvoiceContent) {
        this.bizInvoiceContent = bizInvoiceContent;
    }

    public String getBillToParty() {
        return billToParty;
    }

    public void setBillToParty(String billToParty) {
        this.billToParty = billToParty;
    }

    public String getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress(String invoiceAddress) {
        this.invoiceAddress = invoiceAddress;
    }

    public String getInvoicePhone() {
        return invoicePhone;
    }

    public void setInvoicePhone(String invoicePhone) {
        this.invoicePhone = invoicePhone;
    }

    public String getBillToProvince() {
        return billToProvince;
    }

    public void setBillToProvince(String billToProvince) {
        this.billToProvince = billToProvince;
    }

    public String getBillToCity() {
        return billToCity;
    }

    public void setBillToCity(String billToCity) {
        this.billToCity = billToCity;
    }

    public String getBillToCounty() {
        return billToCounty;
    }

    public void setBillToCounty(String billToCounty) {
        this.billToCounty = billToCounty;
    }

    public String getBillToTown() {
        return billToTown;
    }

    public void setBillToTown(String billToTown) {
        this.billToTown = billToTown;
    }

    public String getSettlementId() {
        return settlementId;
    }

    public void setSettlementId(String settlementId) {
        this.settlementId = settlementId;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoicePrice() {
        return invoicePrice;
    }

    public void setInvoicePrice(String invoicePrice) {
        this.invoicePrice = invoicePrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBillToEmail() {
        return billToEmail;
    }

    public void setBillToEmail(String billToEmail) {
        this.billToEmail = billToEmail;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }
}

package kd.scm.common.enums;

/**
 * Stand-in for the outside library's e-commerce invoice states (the values are this stand-in's
 * own codes).
 */
public enum PurEcInvoiceEnum {
    HANDLING("B"),
    INVOICESUCCESS("C"),
    INVOICEFAILED("D");

    private final String val;

    PurEcInvoiceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

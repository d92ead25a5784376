package kd.scm.common.enums;

/**
 * Stand-in for the outside library's tax types of a bill (field taxtype). Only the two
 * tax-inclusive types are called; their codes are this stand-in's choice.
 */
public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("2"),
    TAXSINPRICE_INTAX("3");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * Stand-in for another application's business-change states of a source bill.
 */
public enum BizChangeStatusEnum {
    CHANGING("B");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

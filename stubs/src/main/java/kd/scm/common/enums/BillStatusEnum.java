package kd.scm.common.enums;

/**
 * Stand-in for the outside library's bill states. Audit is the state the host's audit operation
 * sets (C); closed is the state the project sets on a fully done order (D).
 */
public enum BillStatusEnum {
    AUDIT("C"),
    CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

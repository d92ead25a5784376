package kd.bos.orm.query;

/**
 * Stand-in for the host's filter compare operators.
 */
public final class QCP {
    public static final String in = "in";

    private QCP() {
    }
}

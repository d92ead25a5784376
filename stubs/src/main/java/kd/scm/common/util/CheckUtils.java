package kd.scm.common.util;

/**
 * Stand-in for the outside library's check-bill helpers: a source bill type is a purchase
 * in-stock bill when it is pur_instock.
 */
public class CheckUtils {

    public static boolean isPurInstock(String srcBillType) {
        return "pur_instock".equals(srcBillType);
    }
}

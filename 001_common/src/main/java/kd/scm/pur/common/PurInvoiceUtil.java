package kd.scm.pur.common;

/**
 * @description 发票工具：its class name is the algorithm key of the invoice queries.
 */
public final class PurInvoiceUtil {

    private PurInvoiceUtil() {
    }
}

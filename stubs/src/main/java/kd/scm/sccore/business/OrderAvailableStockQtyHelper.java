package kd.scm.sccore.business;

/**
 * Stand-in for the outside library's order available-stock helper: the purchase order field a
 * target bill writes back, in base units. Receipts (pur_receipt, im_purreceivebill) write
 * sumreceiptbaseqty, in-stock bills (pur_instock, im_purinbill) suminstockbaseqty, the order
 * fields the project reads; any other bill type writes none (null).
 */
public class OrderAvailableStockQtyHelper {

    public static String getTargetWriteBasicQtyProperty(String targetBillType) {
        if ("pur_receipt".equals(targetBillType) || "im_purreceivebill".equals(targetBillType)) {
            return "sumreceiptbaseqty";
        }
        if ("pur_instock".equals(targetBillType) || "im_purinbill".equals(targetBillType)) {
            return "suminstockbaseqty";
        }
        return null;
    }
}

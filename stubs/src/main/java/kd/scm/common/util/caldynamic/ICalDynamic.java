package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's amount calculator of bill entries.
 */
public interface ICalDynamic {

    /** Each row's unmatched amount without tax: unmatchamt = unmatchqty x price. */
    void calEntryUnmatchAmt(DynamicObject bill, String entryKey);

    /** Each row's unmatched amount with tax: unmatchamount = unmatchqty x taxprice. */
    void calEntryUnmatchAmount(DynamicObject bill, String entryKey);

    /** After a row's field changed: amount = qty x price, taxamount = qty x taxprice, tax = the difference. */
    void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex);
}

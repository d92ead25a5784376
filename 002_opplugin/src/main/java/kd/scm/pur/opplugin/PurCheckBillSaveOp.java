/*
 * Saves purchase check bills in two steps. At transaction begin, the unmatched amounts on each
 * bill's material entries are recalculated by the calculator from CalDynamicFactory. At
 * transaction end, source bills and related invoices are written back from the saved bills. Begin
 * runs before end in the operation, so the bills handed to the write-back already carry the
 * recalculated entry amounts.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

public class PurCheckBillSaveOp extends AbstractOperationServicePlugIn {

	private static final String PUR_ENTRYENTITY = "materialentry";

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {

        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.srcbilltype");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.taxamount");
        // Header-level fields such as curr, deductsumtaxamount and inputamount sit among the entry
        // fields; each one read later must be listed here to be loaded.
        e.getFieldKeys().add("curr");

        e.getFieldKeys().add("materialentry.discounttype");
        e.getFieldKeys().add("materialentry.dctrate");
        e.getFieldKeys().add("materialentry.dctamount");
        e.getFieldKeys().add("deductsumtaxamount");

        e.getFieldKeys().add("materialentry.actchecktaxamount");
        e.getFieldKeys().add("inputamount");
        e.getFieldKeys().add("materialentry.unmatchamt");

	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		final DynamicObject[] checkObjs = e.getDataEntities();
		// 回写源单及关联发票的金额和数量
        BatchCheckUtil.writeBackSrcBill(checkObjs, PUR_ENTRYENTITY, "", "audit", true);
		// ADD_OP here pairs with DEL_OP in the delete plug-in for the same "from_check_op" source.
		RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(checkObjs),
				RelateInvoiceWriteBackUtil.ADD_OP, "from_check_op");
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		final DynamicObject[] checkObjs = e.getDataEntities();
        // One calculator instance serves every bill in the batch.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
       for (DynamicObject checkObj : checkObjs) {
            // 计算分录未匹配金额
            iCalDynamic.calEntryUnmatchAmt(checkObj, PUR_ENTRYENTITY);
            iCalDynamic.calEntryUnmatchAmount(checkObj, PUR_ENTRYENTITY);
        }
	}
}

/*
 * Handles deletion of purchase check bills inside the transaction. For the "delete" operation key,
 * it reverses the bills' effects on source bills, purchase orders and related invoices through the
 * shared write-back utilities. It then refreshes order-check data for the purchase order numbers
 * on bills whose check source is not "1". An empty batch cancels the operation before any
 * write-back, and onPreparePropertys loads the fields read from both the material and the out
 * entries.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

public class PurCheckBillDeleteOp extends AbstractOperationServicePlugIn {

	/**
	 * Entry collection name passed to each write-back call and used to read pobillno.
	 */
	private static final String PUR_ENTRYENTITY = "materialentry";

	private static final String SALES_ENTRYENTITY = "outentry";

	private static final String SALES_ENTRYENTITY_SUFFIX = "1";

	private static final String QTY = "qty";

	private static final String TAXAMOUNT = "taxamount";

	private static final String SRCBILLTYPE = "srcbilltype";

	private static final String SRCBILLID = "srcbillid";

	private static final String SRCENTRYID = "srcentryid";

	private static final String CHECKSOURCE = "checksource";

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		final List<String> filds = e.getFieldKeys();
		filds.add("cfmstatus");
		filds.add("checksource");
		filds.add("materialentry.qty");
		filds.add("materialentry.taxamount");
		filds.add("materialentry.actchecktaxamount");
		filds.add("materialentry.srcbilltype");
		filds.add("materialentry.srcbillid");
		filds.add("materialentry.srcentryid");
		filds.add("materialentry.pobillid");
		filds.add("materialentry.pobillno");
		filds.add("materialentry.poentryid");
		filds.add("outentry.qty1");
		filds.add("outentry.taxamount1");
		filds.add("outentry.srcbilltype1");
		filds.add("outentry.srcbillid1");
		filds.add("outentry.srcentryid1");
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		final String key = e.getOperationKey();
		final DynamicObject[] checkObjs = e.getDataEntities();
		// Any other operation key leaves this plug-in doing nothing; the comparison ignores case.
		if ("delete".equalsIgnoreCase(key)) {
			if (checkObjs.length == 0) {
				e.setCancelOperation(true);
				return;
			}
			// 回写源单和采购订单
			BatchCheckUtil.writeBackSrcBill(checkObjs, PUR_ENTRYENTITY, "", "delete", false);
			BatchCheckUtil.writeBackPurOrder(checkObjs, PUR_ENTRYENTITY, "", "delete");
			RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(checkObjs),
					RelateInvoiceWriteBackUtil.DEL_OP, "from_check_op");

            // 回写供销核销表
            // 筛选单据来源不为"1"的单据
            List<DynamicObject> checkObjList = new ArrayList();
            for (final DynamicObject checkObj : checkObjs) {
                String checkSource = checkObj.getString(CHECKSOURCE);
                // A bill whose checksource is null is also kept, since "1".equals(null) is false.
                if (!"1".equals(checkSource)) {
                    checkObjList.add(checkObj);
                }
            }
            // Numbers come only from the materialentry rows of the kept bills; if every bill has
            // source "1", they are read from an empty array.
            List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[0]), PUR_ENTRYENTITY, "pobillno");
            OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, key);
		}
	}
}

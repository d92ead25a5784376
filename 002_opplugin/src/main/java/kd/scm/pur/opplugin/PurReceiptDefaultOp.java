/*
 * Operation plug-in for purchase receipts that asks the framework to load the header, entry and
 * audit fields used later, then hands the bills to PurReceiptUtil before and after the
 * transaction. Both hooks compute the same ERP-joint flag. The after hook first copies creator
 * into modifier and fills bizpartner from the supplier, and only then runs the after-handling and
 * the auto-confirm status update.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReceiptUtil;

/**
 * 采购入库单--操作插件
 * 
 *
 */
public class PurReceiptDefaultOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields added here are loaded onto the data entities, so the later hooks and helpers can
		// read them.
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("taxtype");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("curr");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("bizpartner");
		e.getFieldKeys().add("materialentry.*");
		e.getFieldKeys().add("isreturn");
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("replenishtype");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("poentryid");
		e.getFieldKeys().add("pobillid");
		e.getFieldKeys().add("materialentry.linetype");
		// 回写 modifier creator
		e.getFieldKeys().add("modifier");
		e.getFieldKeys().add("creator");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// The flag is true when the bills have a default joint channel of "eas" or "xkcloud" and
		// the first bill's business type is not a goods type; only the first bill's type is
		// consulted for the whole batch.
		boolean erpJoint = (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas")
				|| PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud"))
				&& !MalNewOrderUtils.checkIsGoodsBizType(e.getDataEntities()[0].getDynamicObject("businesstype"));
		PurReceiptUtil.handleBeforeExecute(e.getDataEntities(), erpJoint);

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		for (DynamicObject dyn : e.getDataEntities()) {
			// 回写 modifier creator
			dyn.set("modifier", dyn.getDynamicObject("creator"));
			// bizpartner 取自供应商
			long supplierId = dyn.getLong("supplier_id");
			// This runs before handleAfterExecute, which receives the same entities with modifier
			// and bizpartner already set.
			dyn.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(supplierId));
		}

		// The flag is recomputed with the same rule as before the transaction rather than carried
		// over from that hook.
		boolean erpJoint = (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas")
				|| PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud"))
				&& !MalNewOrderUtils.checkIsGoodsBizType(e.getDataEntities()[0].getDynamicObject("businesstype"));
		PurReceiptUtil.handleAfterExecute(e.getDataEntities(), erpJoint);
		PurInStockHelper.updateAutoConfirmStatus(e.getDataEntities());
	}
}

/*
 * After save, sends supplier notifications for each saved purchase receipt. Return bills are
 * reloaded as pur_receipt_return with header and materialentry fields and get the sendretmsgtosup
 * operation; the rest get sendmsgtosup on pur_receipt. Each bill is sent in its own operation call
 * with isStrict set to "false", and returns are handled before regular receipts.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;

public class PurReceiptIscSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dyns = e.getDataEntities();
		if (dyns == null || dyns.length == 0) {
			return;
		}
		OperateOption option = OperateOption.create();
		// The same option object is shared by every send call below.
		option.setVariableValue("isStrict", "false");
		List<Long> returnIds = Arrays.stream(dyns).filter(dyn -> dyn.getBoolean("isreturn"))
				.mapToLong(dyn -> dyn.getLong("id")).boxed().collect(Collectors.toList());
		if (returnIds != null && returnIds.size() > 0) {
			String selectFields = DynamicObjectUtil.getSelectfields("pur_receipt_return", false);
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pur_receipt_return",
					"materialentry", false);
			// Return bills are loaded by id, so the return operation works on full return-bill
			// data rather than on the saved entities.
			DynamicObject[] receiptRetDyns = BusinessDataServiceHelper.load("pur_receipt_return", selectFields,
					new QFilter[] { new QFilter("id", "in", returnIds) });
			for (DynamicObject dyn : receiptRetDyns) {
				OperationServiceHelper.executeOperate("sendretmsgtosup", "pur_receipt_return",
						new DynamicObject[] { dyn }, option);
			}
		}
		// Non-return bills use the entity from the save directly, without reloading.
		for (DynamicObject dyn : dyns) {
			if (!dyn.getBoolean("isreturn"))
				OperationServiceHelper.executeOperate("sendmsgtosup", "pur_receipt", new DynamicObject[] { dyn }, option);
		}
	}

}

/*
 * Submits purchase check bills. It loads every field of the bill type and adds a matched-quantity
 * validator. At transaction begin, each material row's unmatchqty is overwritten with a value
 * found in the operation options under that row's id, and the row unmatched amounts are then
 * recalculated. The operation options are the channel by which a caller passes per-row quantities
 * into this operation.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.pur.opplugin.validator.PurCheckMatchQtyValidator;

public final class PurCheckSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// All fields of the bill type are requested, so the later steps and the validator can read
		// any of them.
		e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
		super.onAddValidators(addValidatorsEventArgs);
		addValidatorsEventArgs.getValidators().add(new PurCheckMatchQtyValidator());
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		final DynamicObject[] dynamicObjects = e.getDataEntities();
		// 本次核减数量
		DynamicProperty unMatchQtyPro = null;
		final RefObject<String> result = new RefObject<String>();
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

		for (final DynamicObject bill : dynamicObjects) {
			final DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
			// Fetched per bill from that bill's entry type and used to set values directly on each
			// row.
			unMatchQtyPro = rows.getDynamicObjectType().getProperty("unmatchqty");
			for (final DynamicObject row : rows) {
				final String entryId = row.getString("id");
				// Rows with no option under their id keep their unmatchqty; for example, option
				// "1001" = "5.5" sets row 1001 to 5.5, while a non-numeric string makes new
				// BigDecimal throw NumberFormatException.
				if (this.getOption().tryGetVariableValue(entryId, result)) {
					final String needUpdateQtyString = this.getOption().getVariableValue(entryId);
					if (needUpdateQtyString != null) {
						unMatchQtyPro.setValue(row, new BigDecimal(needUpdateQtyString));
					}
				}
			}
			// 本次核减金额
			iCalDynamic.calEntryUnmatchAmt(bill, "materialentry");
			iCalDynamic.calEntryUnmatchAmount(bill, "materialentry");
		}

	}
}

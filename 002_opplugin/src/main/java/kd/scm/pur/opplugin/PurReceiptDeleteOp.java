/*
 * Delete operation plug-in for purchase receipts that, after the transaction, reverses the effect
 * of the deleted bills on their purchase orders. It acts only when the bills use the "self" joint
 * channel, an REPC config exists, or the first bill's business type is a goods type. In that case
 * it writes back with the "delete" action, collects order entry ids and bill numbers for the order
 * write-back, and then triggers the manual order logistic-status scene.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;

/**
 * 采购入库单--删除操作插件
 * 
 *
 */
public class PurReceiptDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These entry fields carry the order links, quantities and amounts that the write-back
		// helpers read from each entry.
		e.getFieldKeys().add("materialentry.pobillno");
		e.getFieldKeys().add("materialentry.qty");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.pobillid");
		e.getFieldKeys().add("isreturn");
		e.getFieldKeys().add("materialentry");
		e.getFieldKeys().add("replenishtype");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.pobillid");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcentryid");
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("basicqty");
		e.getFieldKeys().add("materialentry.linetype");
		e.getFieldKeys().add("materialentry.taxamount");
		e.getFieldKeys().add("jointdatachannelid");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dyns = e.getDataEntities();
		// The business type is read from the first bill only, so it decides for the whole batch.
		if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self") || ApiConfigUtil.hasRepcConfig()
				|| MalNewOrderUtils.checkIsGoodsBizType(dyns[0].getDynamicObject("businesstype"))) {

			// 删除时回写数据
			ScmcUtil.writeBackData(dyns, "delete");
			if (dyns.length == 0) {
				return;
			}
			// Entry ids from all bills go into one flat list, and entries whose poentryid is null
			// are skipped.
			ArrayList<Object> poEntryIdList = new ArrayList<Object>();
			ArrayList<String> inOrRevList = new ArrayList<String>();
			for (DynamicObject obj : dyns) {
				DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : cols) {
					Object poEntryId = entry.get("poentryid");
					if (null != poEntryId) {
						poEntryIdList.add(poEntryId);
					}
				}
				// Each bill adds one bill number, however many entries it has.
				inOrRevList.add(obj.getString("billno"));
			}
			// 调用与订单反写的接口
			WriteBackUtil.partRejWriteBack(poEntryIdList, poEntryIdList, null, inOrRevList, "delete");
			
			// 触发订单物流状态的手工场景处理
			ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderlogisticstatus", Arrays.asList(dyns), new HashMap<>(8));
		}

	}

}

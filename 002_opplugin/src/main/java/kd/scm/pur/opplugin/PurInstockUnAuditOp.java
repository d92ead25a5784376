/*
 * Reverses the return effects when purchase inbound bills are un-audited. At the end of the
 * transaction, it acts only when the "self" default channel check passes. In that case it picks
 * the bills whose direction is "return" and sets their refund application status with "G". It then
 * calls the write-back for the order's returned quantity with false and triggers the manual order
 * logistic status scene. Non-return bills get no work here.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReturnUtil;

public class PurInstockUnAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurInstockUnAuditOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // These fields are loaded so that the direction check and the return write-back helpers
        // can read them.
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("poentryid"); // 订单行id
        e.getFieldKeys().add("pobillid"); // 订单id
        e.getFieldKeys().add("srcbilltype");// 来源单据类型
        e.getFieldKeys().add("srcbillid"); // 来源单据id
        e.getFieldKeys().add("srcentryid");// 来源单据行id
        e.getFieldKeys().add("replenishtype");// 补货单类型
        e.getFieldKeys().add("businesstype");// 业务类型
        e.getFieldKeys().add("businessdirect");// 业务方向
        e.getFieldKeys().add("jointdatachannelid");// 协同渠道
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject[] dyns = e.getDataEntities();
        // 默认协同渠道为自制时执行回写
        if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self")) {
            // 退货单回写
            List<DynamicObject> returnDys = new ArrayList<>(8);
            for (DynamicObject dy : dyns) {
                String businessdirect = dy.getString("businessdirect");
                // Only the exact value "return" is collected; bills with a null direction and
                // normal inbound bills are ignored.
                if ("return".equals(businessdirect)) {
                    // 退货单回写
                    returnDys.add(dy);
                }
            }
            DynamicObject[] returnDyArray = returnDys.toArray(new DynamicObject[0]);
            if (returnDyArray != null && returnDyArray.length > 0) {
                // 退货申请单回写
                PurReturnUtil.writeBackRefundApplyConfirmStatus(returnDyArray, "G");
                // 写回采购订单已退货数量
                PurReturnUtil.writeBackPoSumReturnQty(returnDyArray, false);
                // The logistic status scene runs only when there is at least one return bill.
                ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderlogisticstatus", Arrays.asList(returnDyArray), new HashMap<>(8));
            }
        }
    }

}

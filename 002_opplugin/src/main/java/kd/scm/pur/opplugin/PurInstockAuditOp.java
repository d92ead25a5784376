/*
 * Runs follow-up work after purchase inbound bills are audited. After the transaction, it runs the
 * "sendmsgtosup" operation on the same pur_instock bills. At the end of the transaction, it acts
 * only when PurJointChannelHelper reports the "self" default channel for the batch. In that case
 * it splits the bills by business direction. Return bills update their refund applications and the
 * order's returned quantity, while all other bills update the auto-confirm status, the generic
 * source write-back and the mall orders.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.MalOrderWriteBackUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReturnUtil;

public class PurInstockAuditOp extends AbstractOperationServicePlugIn {
    /**
     * The logger is static and shared by all instances; it records the write-back log line.
     */
    private static Log log = LogFactory.getLog(PurInstockAuditOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // These fields are loaded onto the bills so that the direction split and the write-back
        // helpers can read them.
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("poentryid"); // 订单行id
        e.getFieldKeys().add("pobillid"); // 订单id
        e.getFieldKeys().add("srcentryid"); // 来源单据行
        e.getFieldKeys().add("srcbillid"); // 来源单据
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("businesstype");// 业务类型
        e.getFieldKeys().add("businessdirect");// 业务方向
        e.getFieldKeys().add("replenishtype");// 补货单类型
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] dyns = e.getDataEntities();

        // 执行发送消息给供应商操作
        OperateOption option = OperateOption.create();
        // A fresh option carries isStrict "false" to the sendmsgtosup operation, separate from
        // this operation's own option.
        option.setVariableValue("isStrict", "false");
        OperationServiceHelper.executeOperate("sendmsgtosup", "pur_instock", dyns, option);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        final DynamicObject[] dyns = e.getDataEntities();
        // 默认协同渠道为自制时执行回写
        if (PurJointChannelHelper.hasDefaultJointChannel(dyns, "self")) {
            List<DynamicObject> normalDys = new ArrayList<>(8);
            List<DynamicObject> returnDys = new ArrayList<>(8);
            for (DynamicObject dy : dyns) {
                String businessdirect = dy.getString("businessdirect");
                // Only the exact value "return" counts as a return; a null or any other direction
                // goes to the normal list.
                if ("return".equals(businessdirect)) {
                    // 退货单回写
                    returnDys.add(dy);
                } else {
                    // 普通入库单回写
                    normalDys.add(dy);
                }
            }
            log.info("###执行反写!");
            DynamicObject[] normalDyArray = normalDys.toArray(new DynamicObject[0]);
            if (normalDyArray != null && normalDyArray.length > 0) {
                // The auto-confirm status is updated before the audit write-back and the mall
                // order write-back.
                PurInStockHelper.updateAutoConfirmStatus(normalDyArray);
                ScmcUtil.writeBackData(normalDyArray, "audit");
                // 商城订单回写
                MalOrderWriteBackUtil.writeBackMalOrder(normalDyArray);
            }
            DynamicObject[] returnDyArray = returnDys.toArray(new DynamicObject[0]);
            if (returnDyArray != null && returnDyArray.length > 0) {
                // 退货申请单回写
                PurReturnUtil.writeBackRefundApplyConfirmStatus(returnDyArray, "F");
                // 写回采购订单已退货数量
                PurReturnUtil.writeBackPoSumReturnQty(returnDyArray, true);
            }
        }
    }

}

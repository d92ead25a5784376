/*
 * Undoes the effects of purchase inbound bills when they are deleted. At the end of the
 * transaction, it acts only when the "self" default channel check passes. In that case it takes
 * the bills whose direction is not "return" and runs the generic "delete" write-back on them. It
 * then collects their order entry ids and bill numbers for the partial rejection write-back and
 * triggers the manual order logistic status scene. Return bills get no write-back here.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.pur.business.PurJointChannelHelper;

public class PurInstockDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * This value is read from the parameter configuration each time a plugin instance is created.
     */
    private final Boolean scconsistencyservice = ParamConfigUtil.getBooleanParamConfig("scconsistencyservice");
    private static Log log = LogFactory.getLog(PurInstockAuditOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Row fields carry the "materialentry." prefix because the code below walks the
        // materialentry collection of each bill.
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.poentryid"); // 订单行id
        e.getFieldKeys().add("materialentry.pobillid"); // 订单id
        e.getFieldKeys().add("materialentry.pobillno"); // 订单号
        e.getFieldKeys().add("materialentry.srcbillid"); // 来源单据id
        e.getFieldKeys().add("materialentry.srcentryid");// 来源单据行id
        e.getFieldKeys().add("materialentry.linetype");// 行类型
        e.getFieldKeys().add("warehouse"); // 仓库
        e.getFieldKeys().add("basicqty");// 基本单位数量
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
            List<DynamicObject> normalDys = new ArrayList<>(8);
            for (DynamicObject dy : dyns) {
                String businessdirect = dy.getString("businessdirect");
                // A null direction, or any direction other than "return", is handled as a normal
                // inbound bill.
                if (!"return".equals(businessdirect)) {
                    // 普通入库单回写
                    normalDys.add(dy);
                }
            }
            log.info("###执行反写!");
            DynamicObject[] normalDyArray = normalDys.toArray(new DynamicObject[0]);
            if (normalDyArray != null && normalDyArray.length > 0) {
                ScmcUtil.writeBackData(normalDyArray, "delete");
                // 订单行反写
                if (null == normalDyArray || normalDyArray.length == 0) {
                    return;
                }
                // The list gets one entry per row with a non-null poentryid; rows without one add
                // nothing, and the same id can appear more than once.
                ArrayList<Object> poEntryIdList = new ArrayList<>();
                ArrayList<String> inOrRevList = new ArrayList<>();
                for (DynamicObject obj : normalDyArray) {
                    DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : cols) {
                        Object poEntryId = entry.get("poentryid");
                        if (null != poEntryId) {
                            poEntryIdList.add(poEntryId);
                        }
                    }
                    // One bill number is added per bill, whether or not its rows had order ids.
                    inOrRevList.add(obj.getString("billno"));
                }
                // The same order id list is passed as both the first and the second argument, with
                // null as the third and "delete" as the mode.
                WriteBackUtil.partRejWriteBack(poEntryIdList, poEntryIdList, null, inOrRevList, "delete");
                // The scene receives all normal bills and an empty parameter map.
                ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderlogisticstatus", Arrays.asList(normalDyArray), new HashMap<>(8));
            }
        }
    }

}

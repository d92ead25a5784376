/*
 * Builds the im-app request that asks MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService
 * getUnVerifyQty for remaining verifiable quantities, but only when the custom srcbilltype
 * parameter is im_mdc_omcmplinbill. It gathers the source entry ids of the passed rows and sends
 * them, with the entity name, as one gathered map.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class PurVerifyCheckStockBillStdForOmSelfPlugin extends AbstractCustomParamPlugin {

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        String entity = null;
        // A null or empty srcbilltype leaves entity null, which fails the check below and returns
        // null, so no call is made.
        String customSrcBillType = (String) getMultiCustomParam().get("srcbilltype");
        if (customSrcBillType != null && !customSrcBillType.isEmpty()) {
            entity = customSrcBillType;
        }
        // 只接收im-mdc下发的单据来调用im查询点数
        if (!"im_mdc_omcmplinbill".equals(entity)) {
            return null;
        }
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("im");
        cosmicStdParamArgs.setServiceName("MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService");
        // 调用查询剩余可核销数量接口
        cosmicStdParamArgs.setMethodName("getUnVerifyQty");
        // 存放销售出库单 物料行id
        Collection<Long> salOutStockEntryIds = new HashSet<>(1024);
        // Rows without srcentryid are skipped; the HashSet drops repeats, and a non-numeric id
        // throws NumberFormatException.
        for (DynamicObject dy : dynamicObjects) {
            String srcEntryId = dy.getString("srcentryid");
            if (srcEntryId != null && !srcEntryId.isEmpty()) {
                salOutStockEntryIds.add(Long.parseLong(srcEntryId));
            }
        }
        toStockParamMap.put("entity", entity);
        // The id set is sent as a JSON string rather than a list; for example, ids 5 and 7 become
        // a JSON array of 5 and 7, in no fixed order.
        toStockParamMap.put("entryIdList", SerializationUtils.toJsonString(salOutStockEntryIds));
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
        return cosmicStdParamArgs;
    }
}

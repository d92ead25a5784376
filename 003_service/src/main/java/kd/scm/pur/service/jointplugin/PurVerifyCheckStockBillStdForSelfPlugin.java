/*
 * Builds the im-app request to InvBillPurInfoService getRecOrInBillUnVerifyQty for remaining
 * verifiable quantities of purchase receipt or purchase inbound entries. The srcbilltype custom
 * parameter picks the entity, and any other value, or none, gives null so no call is made. The
 * rows' source entry ids are collected, deduplicated and sent as a JSON string in a gathered map.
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

/**
 *
 * desc:采购售后核销
 * 可以核销采购收货单、采购入库单
 * 不能核销采购退料单
 *
 */
public final class PurVerifyCheckStockBillStdForSelfPlugin extends AbstractCustomParamPlugin {

    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        String entity = null;
        String customSrcBillType = (String) getMultiCustomParam().get("srcbilltype");
        if (customSrcBillType != null && !customSrcBillType.isEmpty()) {
            entity = customSrcBillType;
        }
        // Only these two entity numbers pass; any other entity number, or a missing parameter,
        // returns null before the map is built.
        if (!"im_purreceivebill".equals(entity) && !"im_purinbill".equals(entity)) {
            return null;
        }
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("im");
        cosmicStdParamArgs.setServiceName("InvBillPurInfoService");
        // 调用查询剩余可核销数量接口
        cosmicStdParamArgs.setMethodName("getRecOrInBillUnVerifyQty");
        Collection<Long> salOutStockEntryIds = new HashSet<>(1024);
        // Each non-empty srcentryid is parsed to Long and kept once; a non-numeric value throws
        // NumberFormatException.
        for (DynamicObject dy : dynamicObjects) {
            String srcEntryId = dy.getString("srcentryid");
            if (entity == null || entity.isEmpty()) {
                entity = dy.getString("srcbilltype");
            }
            if (srcEntryId != null && !srcEntryId.isEmpty()) {
                salOutStockEntryIds.add(Long.parseLong(srcEntryId));
            }
        }
        toStockParamMap.put("entity", entity);
        // Example: rows with srcentryid 101, 101 and 102 send entryIdList as the JSON of the set
        // {101, 102}.
        toStockParamMap.put("entryIdList", SerializationUtils.toJsonString(salOutStockEntryIds));
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
        return cosmicStdParamArgs;
    }
}

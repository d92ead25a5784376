/*
 * Builds one pm-app writeBackStatus request to OmPurOrderOpmService for collaboration orders of a
 * PM/OM business type. It sends their purchase order ids and a logistics status against the
 * pm_om_purorderbill entity. Null is returned when the input is empty or when no row is PM/OM.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * 采购协同单,下发物流状态
 *      适用场景: 仅1对1关系.即1张协同单只匹配1张采购订单
 */
public final class PurXOrderValidLogisticsForSelfCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        // Only PM/OM rows are kept, judged from the businesstype object on each row.
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy ->
                BussinessTypeUtils.checkIsPmOmBussinessType(dy.getDynamicObject("businesstype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("OmPurOrderOpmService");
        scMultiParamArgs.setMethodName("writeBackStatus");
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);

        Set<Long> validIdSet = new HashSet<>();
        for (DynamicObject bill : dys) {
            // Only the first material entry's pobillid is read, so each bill maps to one purchase
            // order; an empty entry collection throws IndexOutOfBoundsException.
            String poBillId = bill.getDynamicObjectCollection("materialentry").get(0).getString("pobillid");
            if (poBillId != null && !poBillId.trim().isEmpty()) {
                validIdSet.add(Long.parseLong(poBillId));
            }
        }
        List<Long> validIds = new ArrayList<>(validIdSet);

        Map<String, Object> logisticsMap = new HashMap<>(2);
        // The status comes from the first PM/OM bill alone and is applied to every id; for
        // example, bills with statuses A and B are both sent as A.
        logisticsMap.put("logisticsstatus", dys.get(0).get("logstatus"));
        logisticsMap.put("ids", validIds);
        logisticsMap.put("entity", "pm_om_purorderbill");
        scMultiParamArgs.setParamMap(logisticsMap);
        return scMultiParamArgs;
    }
}

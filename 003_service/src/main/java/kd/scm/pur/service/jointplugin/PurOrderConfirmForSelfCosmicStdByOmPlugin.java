/*
 * Builds a status write-back request for bills whose business type passes
 * BussinessTypeUtils.checkIsPmOmBussinessType, dropping rows of any other type. The order bill id
 * is read from each remaining row's first material entry, and the ids are deduplicated. The
 * request targets writeBackStatus on OmPurOrderOpmService with entity "pm_om_purorderbill", and a
 * null return means no call is made.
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
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

public final class PurOrderConfirmForSelfCosmicStdByOmPlugin extends AbstractCustomParamPlugin {


    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> {
            return BussinessTypeUtils.checkIsPmOmBussinessType(dy.getDynamicObject("businesstype"));
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("OmPurOrderOpmService");
        scMultiParamArgs.setMethodName("writeBackStatus");
        Set<Long> confirmIdSet = new HashSet<>();
        for (DynamicObject bill : dys) {
            // Only the first material entry is read, so every kept row needs at least one entry,
            // and the order bill ids of later entries are ignored.
            String poBillId = bill.getDynamicObjectCollection("materialentry").get(0).getString("pobillid");
            // Blank ids are skipped, and the set sends each bill once even when several rows point
            // to it.
            if (poBillId != null && !poBillId.trim().isEmpty()) {
                confirmIdSet.add(Long.parseLong(poBillId));
            }
        }
        List<Long> confirmIds = new ArrayList<>(confirmIdSet);

        Map<String, Object> confirmMap = new HashMap<>(2);
        // The status comes from the first filtered row only, so a batch that mixes cfmstatus
        // values sends that first value for every id.
        confirmMap.put("confirmstatus", dys.get(0).get("cfmstatus"));
        confirmMap.put("ids", confirmIds);
        confirmMap.put("entity", "pm_om_purorderbill");
        scMultiParamArgs.setParamMap(confirmMap);
        return scMultiParamArgs;

    }
}

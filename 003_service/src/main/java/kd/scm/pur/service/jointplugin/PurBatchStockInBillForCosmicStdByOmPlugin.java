/*
 * Assembles the remote-call arguments for a push from source order rows into a target entity. It
 * reads optional source and target entity names from the plugin's custom parameter, falls back to
 * fixed defaults, and leaves the payload to PurBatchStockPushParamAssmbleUtil.buildPushParam. The
 * call targets omPurOrderBillPush on OmPurOrderOpmService.
 */
package kd.scm.pur.service.jointplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class PurBatchStockInBillForCosmicStdByOmPlugin extends AbstractCustomParamPlugin {


    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        MultiCustomParam multiCustomParam = this.getMultiCustomParam();
        String sourceEntity = (String) multiCustomParam.get("sourceEntity");
        String targetEntity = (String) multiCustomParam.get("targetEntity");
        // A blank or absent setting uses the default; for example, a config with no sourceEntity
        // key sends "pm_om_purorderbill", while any non-blank name is passed through unchanged.
        sourceEntity = StringUtils.isBlank(sourceEntity) ? "pm_om_purorderbill" : sourceEntity;
        targetEntity = StringUtils.isBlank(targetEntity) ? "im_mdc_omcmplinbill" : targetEntity;
        Map<String, Object> toStockParamMap = PurBatchStockPushParamAssmbleUtil.buildPushParam(multiCustomParam, dynamicObjects, sourceEntity, targetEntity);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("pm");
        cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
        cosmicStdParamArgs.setMethodName("omPurOrderBillPush");
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        // The guard skips serializing the whole argument object to JSON when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("PurBatchStockInBillForCosmicStdByOmPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }

}

/*
 * Assembles arguments for a push from order rows into a stock-in target, defaulting the entities
 * to "pm_purorderbill" and "im_purinbill". The payload comes from
 * PurBatchStockPushParamAssmbleUtil.buildPushParam, and the call goes to salOutStockToReceive on
 * IPurSalOutStockToReceive.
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

/**
 * 采购订单下推采购入库单的参数组装
 */
public final class PurBatchStockInBillForCosmicStdPlugin extends AbstractCustomParamPlugin {


    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        MultiCustomParam multiCustomParam = this.getMultiCustomParam();
        String sourceEntity = (String) multiCustomParam.get("sourceEntity");
        String targetEntity = (String) multiCustomParam.get("targetEntity");
        // Only a blank value triggers the default; any non-blank configured name is passed through
        // unchanged.
        sourceEntity = StringUtils.isBlank(sourceEntity) ? "pm_purorderbill" : sourceEntity;
        targetEntity = StringUtils.isBlank(targetEntity) ? "im_purinbill" : targetEntity;
        // Inside the util the same custom parameter also supplies transferPropertyMap and
        // botpNumber, so one config drives both the entity choice and the payload.
        Map<String, Object> toStockParamMap = PurBatchStockPushParamAssmbleUtil.buildPushParam(multiCustomParam, dynamicObjects, sourceEntity, targetEntity);
        cosmicStdParamArgs.setCloudId("scm");
        cosmicStdParamArgs.setAppId("scp");
        cosmicStdParamArgs.setServiceName("IPurSalOutStockToReceive");
        cosmicStdParamArgs.setMethodName("salOutStockToReceive");
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        // Serializing only when info is enabled avoids the JSON cost on every call.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }

        return cosmicStdParamArgs;
    }
}

/*
 * Rejects every call: assembleJointParam never builds arguments and always throws a KDException
 * with error code SRMERRORCODE005 and a localized message, so a joint flow bound to this plugin
 * stops before any remote call.
 */
package kd.scm.pur.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 功能描述：采购收货单，工序委外订单暂不支持生成
 */
public final class PurBatchStockReceiveForCosmicStdByPmOmPlugin extends AbstractCustomParamPlugin {


    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dys) {
        String msg = ResManager.loadKDString("暂不支持工序委外订单生成采购收货单。", "PurBatchStockReceiveForCosmicStdByPmOmPlugin_1", "scm-pur-mservice");
        throw new KDException(new ErrorCode("SRMERRORCODE005", msg), msg);
    }
}

/*
 * Stops a purchase order from being unaudited once its cfmstatus is "B". The check is skipped
 * entirely when ISC is on and an XK SCM API config exists.
 */
package kd.scm.pur.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.isc.util.ISCUtil;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 采购订单反审核校验器
 *
 */
public class PurOrderUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Both conditions must hold to skip; if either is false, every entity is checked.
        if (ISCUtil.isISC() && ApiConfigUtil.hasXKScmConfig()) {
            return;
        }
        else{
            for(ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                String cfmstatus=obj.getString("cfmstatus");
                // The null check comes first, so a missing status passes; only the exact value "B"
                // blocks.
                if(cfmstatus != null && cfmstatus.equals("B")){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("已确认不允许反审核。", "PurOrderUnAuditValidator_0", "scm-pur-opplugin", new Object[0]));
                }
            }

        }
    }
}

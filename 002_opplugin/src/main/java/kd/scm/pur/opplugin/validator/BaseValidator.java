/*
 * Checks each bill in dataEntities against notNullEnterprisePropMap and reports all of that bill's
 * empty required fields in one error.
 */
package kd.scm.pur.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购校验器基类: every bill must hold each required field of notNullEnterprisePropMap (field key to
 * its label), which the subclass fills.
 */
public class BaseValidator extends AbstractValidator {
    protected Map<String, String> notNullEnterprisePropMap = new HashMap<String, String>();

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            for (Map.Entry<String, String> prop : notNullEnterprisePropMap.entrySet()) {
                Object value = dataEntity.getValue(prop.getKey());
                // A value that is blank after trimming, such as " ", counts as empty.
                if (value == null || value.toString().trim().isEmpty()) {
                    // Messages for missing fields are joined, so a bill lacking two fields gets
                    // one error naming both labels.
                    errorMsg.append(ResManager.loadKDString("{0}不能为空。", "BaseValidator_0", "scm-pur-opplugin", prop.getValue()));
                }
            }
            // A bill with every required field set gets no error.
            if (errorMsg.length() > 0) {
                addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }
}

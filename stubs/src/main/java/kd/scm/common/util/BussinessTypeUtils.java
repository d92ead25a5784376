package kd.scm.common.util;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's business-type checks: a business type is a PM/OM
 * (outsourcing) type when its record says so (field ispmom).
 */
public class BussinessTypeUtils {

    public static boolean checkIsPmOmBussinessType(DynamicObject businessType) {
        return businessType != null && businessType.getBoolean("ispmom");
    }

    /** The same test on the business type with this number (entity bd_biztype). */
    public static boolean isPmOmBussinessType(String businessTypeNumber) {
        for (DynamicObject businessType : Host.all("bd_biztype")) {
            if (businessType.getString("number").equals(businessTypeNumber)) {
                return checkIsPmOmBussinessType(businessType);
            }
        }
        return false;
    }
}

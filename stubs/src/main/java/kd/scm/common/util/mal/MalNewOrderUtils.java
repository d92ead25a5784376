package kd.scm.common.util.mal;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's mall helpers: a platform's orders are the entity
 * pbd_order_ + platform code; a business type is the mall (goods) type when its record says so
 * (field isgoods).
 */
public class MalNewOrderUtils {
    private static final String PLATFORM_ORDER = "pbd_order_";

    public static String getPlatformId(String platform) {
        return PLATFORM_ORDER + platform;
    }

    /** The platform whose order entity holds the order with this pk, or null. */
    public static String getPlatformByEcOrderPk(Long ecOrderPk) {
        for (String entity : Host.entities()) {
            if (entity.startsWith(PLATFORM_ORDER) && Host.get(entity, ecOrderPk) != null) {
                return entity.substring(PLATFORM_ORDER.length());
            }
        }
        return null;
    }

    public static boolean checkIsGoodsBizType(DynamicObject businessType) {
        return businessType != null && businessType.getBoolean("isgoods");
    }
}

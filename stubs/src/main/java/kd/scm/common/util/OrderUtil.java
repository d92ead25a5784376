package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the outside library's order helpers. updateOrderCfmStatus sets the confirm status
 * of collaborative orders whose change took effect: an order whose cfmstatus is not B (confirmed)
 * is set to B; the flag says whether the orders are saved here (the caller that passes
 * false saves them itself).
 */
public class OrderUtil {

    public static void updateOrderCfmStatus(DynamicObject[] orders, boolean isSave) {
        for (DynamicObject order : orders) {
            if (!"B".equals(order.getString("cfmstatus"))) {
                order.set("cfmstatus", "B");
            }
        }
        if (isSave) {
            SaveServiceHelper.save(orders);
        }
    }
}

package kd.scm.common.util.check;

import java.util.List;

import host.Host;

/**
 * Stand-in for the outside library's update of the supply-sales check data (供销核销表) of purchase
 * orders. That data is kept with the supplier side, so the update is recorded with the order
 * numbers and the operation.
 */
public class OrderCheckUtil {

    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String operationKey) {
        Host.record("OrderCheckUtil.updateOrderCheckDataByPoBillNo", poBillNos, operationKey);
    }
}

package kd.bos.servicehelper.operation;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host's direct save (no operation plug-ins): stores the bills, giving new bills
 * and entry rows their ids.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Host.save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}

package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the outside library's traced save of data packages: saves the bills to the store.
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}

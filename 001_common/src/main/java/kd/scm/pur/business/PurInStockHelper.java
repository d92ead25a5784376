package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 入库/收货单 helper.
 */
public class PurInStockHelper {

    /**
     * 自动确认: a bill whose supplier does not collaborate (bd_supplier issuppcolla, as VerifyService
     * reads it) has nobody to confirm it on the supplier side, so it is confirmed at once (cfmstatus
     * "B", 已确认, as on the order) and stored. Bills of collaborating suppliers wait for the supplier.
     */
    public static void updateAutoConfirmStatus(DynamicObject[] bills) {
        List<DynamicObject> confirmed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier != null && !supplier.getBoolean("issuppcolla")) {
                bill.set("cfmstatus", "B");
                confirmed.add(bill);
            }
        }
        if (!confirmed.isEmpty()) {
            SaveServiceHelper.save(confirmed.toArray(new DynamicObject[0]));
        }
    }
}

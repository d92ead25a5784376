package kd.scm.pur.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.scm.pur.business.changemodel.helper.PurChangeModelHelper;

/**
 * 通用单据服务
 * <p>
 * purOrderBillActiveToPurOrderOp: when a pm purchase-order change (pm_xpurorderbill) takes
 * effect, each collaborative purchase order made from that pm order gets its change bill
 * (pur_xorder), made as a bizchange makes one (PurChangeModelHelper.generateXBill), with each row's
 * sourceentryid = the order row it copies. The fields the change
 * model lets change on pur_xorder take the values of the pm change bill: header fields by name,
 * row fields from the pm row (entry billentry) whose sourceentryid is the order row's poentryid;
 * the others keep the order's. The order's changestatus becomes "changing", as a bizchange does.
 */
public class BillGenericService {

    private static final Log log = LogFactory.getLog(BillGenericService.class);

    /**
     * 采购订单转生成采购订单变更单
     *
     * @param purOrderIdToXPmBill 采购订单id -> 生效的采购订单变更单
     * @return success (Boolean), message
     */
    public Map<String, Object> purOrderBillActiveToPurOrderOp(Map<Long, DynamicObject> purOrderIdToXPmBill) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            DynamicObject[] purOrders = BusinessDataServiceHelper.load(purOrderIdToXPmBill.keySet().toArray(),
                    BusinessDataServiceHelper.newDynamicObject("pur_order").getDynamicObjectType());
            DynamicObjectType xBillType = BusinessDataServiceHelper.newDynamicObject("pur_xorder").getDynamicObjectType();
            String[] headProperties = ChangeModelHelper.getEnableProperty(xBillType);
            String[] entryProperties = ChangeModelHelper.getEnableProperty(xBillType, "materialentry");
            List<DynamicObject> xBills = new ArrayList<>(purOrders.length);
            for (DynamicObject purOrder : purOrders) {
                DynamicObject xPmBill = purOrderIdToXPmBill.get(purOrder.getLong("id"));
                DynamicObject xBill = PurChangeModelHelper.generateXBill(new DynamicObject[]{purOrder})[0];
                for (String property : headProperties) {
                    if (xPmBill.containsProperty(property)) {
                        xBill.set(property, xPmBill.get(property));
                    }
                }
                Map<String, DynamicObject> xPmRows = new HashMap<>(16);
                for (DynamicObject xPmRow : xPmBill.getDynamicObjectCollection("billentry")) {
                    xPmRows.put(xPmRow.getString("sourceentryid"), xPmRow);
                }
                DynamicObjectCollection rows = purOrder.getDynamicObjectCollection("materialentry");
                DynamicObjectCollection xRows = xBill.getDynamicObjectCollection("materialentry");
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject xPmRow = xPmRows.get(rows.get(i).getString("poentryid"));
                    xRows.get(i).set("sourceentryid", rows.get(i).getLong("id"));
                    for (String property : entryProperties) {
                        if (xPmRow != null && xPmRow.containsProperty(property)) {
                            xRows.get(i).set(property, xPmRow.get(property));
                        }
                    }
                }
                xBills.add(xBill);
                purOrder.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
            }
            SaveServiceHelper.save(xBills.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(purOrders);
            result.put("success", Boolean.TRUE);
            result.put("message", "");
        } catch (Exception e) {
            log.error("BillGenericService#purOrderBillActiveToPurOrderOp", e);
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }
}

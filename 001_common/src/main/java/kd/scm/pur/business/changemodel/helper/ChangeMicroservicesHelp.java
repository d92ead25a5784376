package kd.scm.pur.business.changemodel.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 协同订单与OM(委外)单据的变更方法。Data: pur_order (cfmstatus, changestatus, billno, version;
 * entry materialentry: pobillid = the OM order id, poentryid = the OM order entry id); pur_xorder,
 * the purchase change bill, made as the bizchange operation makes one
 * (PurChangeModelHelper.generateXBill), plus changereason, changer and omxbillid (the OM change
 * bill) from the OM change rows.
 * The OM change bill carries the changeable fields under the names pur_xorder gives them (the
 * project names no others); its entry is billentry, whose sourceentryid is the OM order entry id.
 */
public final class ChangeMicroservicesHelp {

    private static final String ENTRY = "materialentry";
    private static final String OM_ENTRY = "billentry.";

    private ChangeMicroservicesHelp() {
    }

    /**
     * 目标单与源单可改字段映射：pur_xorder field (header or materialentry) -> OM change bill field
     * (header or billentry), for every field the change model lets change on pur_xorder.
     */
    public static Map<String, String> buildOmToPurFiledMap() {
        DynamicObjectType xOrderType = BusinessDataServiceHelper.newDynamicObject("pur_xorder").getDynamicObjectType();
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        for (String field : ChangeModelHelper.getEnableProperty(xOrderType)) {
            fieldMap.put(field, field);
        }
        for (String field : ChangeModelHelper.getEnableProperty(xOrderType, ENTRY)) {
            fieldMap.put(field, field);
        }
        return fieldMap;
    }

    /**
     * 恢复关联OM单据的协同订单确认状态：orders of these OM ids still finalising (cfmstatus D) go back
     * to confirmed (B) with no change in progress (changestatus A).
     */
    public static void restorePurOrderConFirmStatus(List<String> omIds) {
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order", "cfmstatus,changestatus",
                new QFilter[]{new QFilter("materialentry.pobillid", "in", omIds)});
        for (DynamicObject purOrder : purOrders) {
            if ("D".equals(purOrder.getString("cfmstatus"))) {
                purOrder.set("cfmstatus", "B");
                purOrder.set("changestatus", "A");
            }
        }
        SaveServiceHelper.update(purOrders);
    }

    /**
     * 生成采购变更单：one new pur_xorder per order, from the order and its OM bill's change rows,
     * all saved in one save operation. A change row whose OM entry is not on the order, or a failed
     * save, throws.
     */
    public static void executeChangeOperate(Map<Long, Long> purOrderIdToOmId, Map<Long, List<Map<String, Object>>> omXOrders) {
        Map<String, String> fieldMap = buildOmToPurFiledMap();
        List<DynamicObject> xOrders = new ArrayList<>(purOrderIdToOmId.size());
        for (Map.Entry<Long, Long> entry : purOrderIdToOmId.entrySet()) {
            List<Map<String, Object>> changeRows = omXOrders.get(entry.getValue());
            DynamicObject purOrder = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pur_order");
            if (purOrder != null && changeRows != null && !changeRows.isEmpty()) {
                xOrders.add(buildXOrder(purOrder, changeRows, fieldMap));
            }
        }
        if (xOrders.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "pur_xorder",
                xOrders.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage() == null ? ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()) : result.getMessage());
        }
    }

    /**
     * 查询版本号最大的采购变更单：for each order of these OM ids, the pk of its pur_xorder with the
     * highest version (the later one on a tie); an empty array when there is none.
     */
    public static Object[] queryMaxVersionPurXOrder(List<String> omIds) {
        Set<Object> purOrderIds = new HashSet<>();
        for (DynamicObject purOrder : QueryServiceHelper.query("pur_order", "id",
                new QFilter[]{new QFilter("materialentry.pobillid", "in", omIds)})) {
            purOrderIds.add(purOrder.get("id"));
        }
        if (purOrderIds.isEmpty()) {
            return new Object[0];
        }
        Map<Long, DynamicObject> maxVersions = new LinkedHashMap<>();
        for (DynamicObject xOrder : QueryServiceHelper.query("pur_xorder", "id,sourcebillid,version",
                new QFilter[]{new QFilter("sourcebillid", "in", purOrderIds)})) {
            DynamicObject max = maxVersions.get(xOrder.getLong("sourcebillid"));
            if (max == null || xOrder.getInt("version") >= max.getInt("version")) {
                maxVersions.put(xOrder.getLong("sourcebillid"), xOrder);
            }
        }
        return maxVersions.values().stream().map(xOrder -> xOrder.get("id")).toArray();
    }

    private static DynamicObject buildXOrder(DynamicObject purOrder, List<Map<String, Object>> changeRows, Map<String, String> fieldMap) {
        DynamicObject xOrder = PurChangeModelHelper.generateXBill(new DynamicObject[]{purOrder})[0];
        Map<String, Object> head = changeRows.get(0);
        xOrder.set("changereason", head.get("reason"));
        xOrder.set("changer", head.get("operator"));
        xOrder.set("omxbillid", head.get("id"));
        fieldMap.forEach((purField, omField) -> {
            if (head.containsKey(omField)) {
                xOrder.set(purField, head.get(omField));
            }
        });
        DynamicObjectCollection rows = xOrder.getDynamicObjectCollection(ENTRY);
        for (Map<String, Object> changeRow : changeRows) {
            String omEntryId = String.valueOf(changeRow.get(OM_ENTRY + "sourceentryid"));
            DynamicObject row = rows.stream().filter(r -> omEntryId.equals(r.getString("poentryid"))).findFirst()
                    .orElseThrow(() -> new KDBizException("PurOrder " + purOrder.getString("billno") + " has no row for OM entry " + omEntryId + "."));
            fieldMap.forEach((purField, omField) -> {
                if (changeRow.containsKey(OM_ENTRY + omField)) {
                    row.set(purField, changeRow.get(OM_ENTRY + omField));
                }
            });
        }
        return xOrder;
    }
}

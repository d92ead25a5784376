/*
 * Keeps purchase orders (pur_order) in step with OM documents, matching each order through its
 * material entries' pobillid against the OM ids. The four public methods cover an OM save, an OM
 * delete, creating change orders and activating the collaborative order, and each reports through
 * a map holding either "success" mapped to null or "fail" mapped to a message, catching exceptions
 * instead of throwing them. activePurOrder runs a fixed sequence: the bizvalid operation on the
 * latest pur_xorder versions, restoring confirm status, reloading and updating order, row and
 * confirm statuses, then pushing the saved orders to two multi-system scenes grouped by status.
 * Only the logger is shared between calls.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.changemodel.helper.ChangeMicroservicesHelp;
import kd.scm.pur.service.event.AuditPmOmWXPurOrderEventService;

/**
 * OM相关变更操作
 **/
public class PurXOrderOmService implements IPurXOrderOmService{

    private static final Log log = LogFactory.getLog(AuditPmOmWXPurOrderEventService.class);

    /**
     * 保存OM更新采购订单确认状态为定版中，变更状态为保存
     * @param omIds
     * @return "success"-null
     */
    @Override
    public Map<String, String> updatePurOrderChangeStatusAfterSave(List<String> omIds) {
        Map<String, String> result = new HashMap<>(16);
        try {
            // Loads only the two status fields. An order matches when at least one of its material
            // entries has a pobillid in omIds.
            DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order",
                    "cfmstatus,changestatus",
                    new QFilter[]{new QFilter("materialentry.pobillid", "in", omIds)});
            // With no matching order, it returns "fail" without saving anything.
            if (purOrders == null || purOrders.length == 0) {
                String message = "PurOrder status update failed because the corresponding order is empty.";
                result.put("fail", message);
                log.error(message);
                return result;
            }
            for (DynamicObject purOrder : purOrders) {
                // Orders whose cfmstatus is already D keep both fields unchanged. Any other order
                // gets cfmstatus D and changestatus B together.
                if (purOrder != null && !"D".equals(purOrder.getString("cfmstatus"))) {
                    purOrder.set("cfmstatus", "D");
                    purOrder.set("changestatus", "B");
                }
            }
            // The whole array is saved, including orders the loop left unchanged.
            SaveServiceHelper.update(purOrders);
            result.put("success", null);
        } catch (Exception e) {
            log.error(e.getMessage());
            String message = "PurOrder status update failed " + e.getMessage();
            result.put("fail", message);
        }
        return result;
    }

    /**
     * 删除OM更新采购订单确认状态更新为已确认
     * @param omIds   omIds
     * @return "success"-null|"fail"-错误信息
     */
    @Override
    public Map<String,String> updatePurOrderChangeStatusAfterDelete(List<String> omIds) {
        Map<String, String> result = new HashMap<>();
        try{
            // Restoring the confirm status is left entirely to the helper. Any exception it throws
            // becomes a "fail" entry instead of reaching the caller.
            ChangeMicroservicesHelp.restorePurOrderConFirmStatus(omIds);
            result.put("success",null);
        }catch (Exception e) {
            log.error(e.getMessage());
            String message = "PurOrder status update failed " + e.getMessage();
            result.put("fail", message);
        }
        return result;
    }

    /**
     * 创建变更、新增采购变更单
     * @param omXOrders key:OM单据id, value:采购变更单+行集合
     * @return "success"-null
     */
    @Override
    public Map<String, String> createPurXOrder(Map<Long, List<Map<String, Object>>> omXOrders){
        Map<String, String> res = new HashMap<>();
        // Rejects a null or empty map before any query runs.
        if(omXOrders == null || omXOrders.isEmpty()){
            res.put("fail", "parameter omXOrders is empty.");
            return res;
        }
        try{
            // The OM ids are converted to strings so they can be matched against pobillid in the
            // filter.
            Object[] srcBillIds = omXOrders.keySet().stream().map(Object::toString).toArray();
            QFilter[] filters = {new QFilter("materialentry.pobillid", "in", srcBillIds)};
            // Returns one row per matching material entry, so the same order id can appear on
            // several rows.
            DynamicObjectCollection purOrders = QueryServiceHelper.query("pur_order",
                    "id,materialentry.pobillid pobillid", filters);
            if(purOrders == null || purOrders.isEmpty()){
                res.put("fail", "PurXOrder create failed because the corresponding order is empty.");
                return res;
            }
            Map<Long,Long> purIdToOmIdMap = new HashMap<>(purOrders.size());
            //key-pur_order.id,value-omXOrderId
            for(DynamicObject purOrder : purOrders){
                // Maps each order id to an OM id. If one order's entries point to different OM
                // ids, the row read last overwrites the earlier ones. For example, order 10 with
                // entries for OM 1 and then OM 2 ends up as 10 mapped to 2.
                Long purOrderId = (Long) purOrder.get("id");
                // A pobillid that is not numeric throws NumberFormatException, which the catch
                // below turns into "fail".
                Long srcBillId = Long.parseLong(purOrder.getString("pobillid"));
                purIdToOmIdMap.put(purOrderId, srcBillId);
            }
            ChangeMicroservicesHelp.executeChangeOperate(purIdToOmIdMap, omXOrders);
            res.put("success",null);
        }catch (Exception e){
            log.error(e.getMessage());
            res.put("fail", "An error occurred while processing the request."+e.getMessage());
        }
        return res;
    }

    /**
     * 协同订单生效
     * @param omIds   omIds
     * @return "success"-null|"fail"-错误信息
     */
    @Override
    public Map<String,String> activePurOrder(List<String> omIds){
        Map<String, String> res = new HashMap<>();
        // An empty id list fails at once, so none of the later steps run.
        if(omIds == null || omIds.isEmpty()) {
            res.put("fail", "parameter omIds is empty.");
            return res;
        }
        try{
            //版本号最大的协同采购变更单
            Object[] validIds = ChangeMicroservicesHelp.queryMaxVersionPurXOrder(omIds);
            // If the bizvalid operation fails, the KDBizException thrown below skips the restore,
            // update and sync steps and becomes the "fail" message.
            OperationResult result = OperationServiceHelper.executeOperate("bizvalid",
                    "pur_xorder", validIds, OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException("Failed to execute collaborative purchasing order activation.");
            }

            //【1】恢复关联OM单据的协同订单确认状态
            ChangeMicroservicesHelp.restorePurOrderConFirmStatus(omIds);

            //【2】更新协同订单确认状态及行、单据状态
            DynamicObject[] purOrderArr = updatePurOrderStatus(omIds);

            //【3】OM订单状态同步
            synchronousOmOrderStatus(purOrderArr);

            res.put("success",null);
        }catch (Exception e) {
            log.error(e.getMessage());
            res.put("fail", e.getMessage());
        }
        return res;
    }

    /**
     * OM订单状态同步
     * @param purOrderArr
     */
    private void synchronousOmOrderStatus(DynamicObject[] purOrderArr ) {
        // Every order passes through both scenes once: first grouped by logstatus, then regrouped
        // by cfmstatus. Each group is sent as a separate call with the same empty parameter map.
        List<DynamicObject> purOrderList = Arrays.asList(purOrderArr);
        Map<String, List<DynamicObject>> groupByLogStatus = groupByField(purOrderList, "logstatus");
        Map<String,String> param = new HashMap<>(0);
        for (Map.Entry<String, List<DynamicObject>> entry : groupByLogStatus.entrySet()) {
            List<DynamicObject> purOrders = entry.getValue();
            ScMultiDataHandleServiceHelper.executeManualSceneHandle("purxordertakeeffect",purOrders,param);
        }

        Map<String, List<DynamicObject>> groupByCfmStatus = groupByField(purOrderList, "cfmstatus");
        for (Map.Entry<String, List<DynamicObject>> entry : groupByCfmStatus.entrySet()) {
            List<DynamicObject> purOrders = entry.getValue();
            ScMultiDataHandleServiceHelper.executeManualSceneHandle("purxordertakeeffectconfirm",purOrders,param);
        }
    }

    /**
     * 按照字段值分组
     * @param purOrderList
     * @param field
     * @return
     */
    private static Map<String, List<DynamicObject>> groupByField(List<DynamicObject> purOrderList, String field) {
        // Orders whose field value is null are put together in one group under a null key. Groups
        // come out in HashMap order, not in input order.
        Map<String, List<DynamicObject>> groupedObjects = new HashMap<>(16);
        for (DynamicObject purOrder : purOrderList) {
            String fieldValue = purOrder.getString(field);
            if (!groupedObjects.containsKey(fieldValue)) {
                groupedObjects.put(fieldValue, new ArrayList<>());
            }
            groupedObjects.get(fieldValue).add(purOrder);
        }
        return groupedObjects;
    }

    /**
     * 更新协同订单确认状态及行、单据状态
     * @param omIds
     * @return
     */
    private static DynamicObject[] updatePurOrderStatus(List<String> omIds) {
        // Only the ids are queried here. The full orders are loaded afterwards.
        DynamicObjectCollection purOrderRows = QueryServiceHelper.query("pur_order", "id",
                new QFilter[]{new QFilter("materialentry.pobillid", "in", omIds)});
        Object[] purOrderIds = purOrderRows.stream().map(row -> row.get("id")).toArray();
        // An empty pur_order object is created only to get its full type, so the load brings back
        // every field rather than a chosen few.
        DynamicObjectType purOrderType = BusinessDataServiceHelper.newDynamicObject("pur_order").getDynamicObjectType();
        //从后台加载数据
        DynamicObject[] purOrderArr = BusinessDataServiceHelper.load(purOrderIds, purOrderType);
        //更新确认状态
        OrderUtil.updateOrderCfmStatus(purOrderArr,false);
        //更新行和单据状态
        updateRowStatus(purOrderArr);

        // Confirm status and row status are both set in memory before this single save. The
        // returned array is this saved state, which the sync step sends on.
        SaveServiceHelper.update(purOrderArr);
        return purOrderArr;
    }

    //更新行和单据状态
    private static void updateRowStatus(DynamicObject[] purOrderArr) {
        for (DynamicObject purOrder : purOrderArr) {
            // Starts as closed and turns false as soon as any row is not fully received. An order
            // with no material rows therefore still gets billstatus D.
            boolean isClosed = true;
            DynamicObjectCollection materialentry = purOrder.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
                BigDecimal qty = row.getBigDecimal("qty");
                // A row counts as complete when suminstockqty is at least qty. For example, qty 10
                // with suminstockqty 10 sets entrystatus B, while suminstockqty 8 leaves the row
                // unchanged and keeps the order open. A null in either value counts as incomplete.
                if(suminstockqty != null && qty != null && suminstockqty.compareTo(qty)>=0) {
                    row.set("entrystatus","B");
                }else {
                    isClosed=false;
                }
            }
            if(isClosed) {
                purOrder.set("billstatus","D");
            }
        }
    }
}

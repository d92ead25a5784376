/*
 * Flattens a batch of rows, each tying an order entry to a shipment entry, into the parameter map
 * a push service consumes. One pass groups order entry ids under their order bill id and collects
 * every shipment entry id. It also builds one info map per row, with keys suffixed by the order
 * entry id, and lists those maps per order entry id. Extra fields come from the batch extension
 * mapping and, when configured, from transferPropertyMap, both resolved through SDKTransferHelper.
 */
package kd.scm.pur.service.jointplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.pur.business.PurBatchStockHelper;

public class PurBatchStockPushParamAssmbleUtil {
    /**
     * Each row must yield non-null poentryid1 and pobillid1 strings that parse as longs, and a
     * non-null receiveqty1, since these are used without null checks.
     */
    public static Map<String, Object> buildPushParam(MultiCustomParam multiCustomParam, List<DynamicObject> dynamicObjects, String sourceEntity, String targetEntity) {
        Map<String, String> transferPropertyMap = null;
        // Stays "" when no custom parameter is given; with a parameter that lacks the key it
        // becomes null.
        String botpNumber = "";
        if (multiCustomParam != null) {
            String transferPropertyMapStr = (String) multiCustomParam.get("transferPropertyMap");
            if (StringUtils.isNotBlank(transferPropertyMapStr)) {
                //配置的映射子实体字段（子实体字段映射）
                transferPropertyMap = JSON.parseObject(transferPropertyMapStr, Map.class);
            }
            //源到目标反查的botp规则标识，从参数取
            botpNumber = (String) multiCustomParam.get("botpNumber");
        }
        //看拓展单据类型_增加的明细字段
        Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();

        // Linked maps keep the input row order of order entries and bills in the output.
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(1024);
        //源单id->源单下多条分录id
        Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(1024);
        Set<String> salOutEntryIds = new HashSet<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            String poEntryId = bill.getString("poentryid1");
            String poBillId = bill.getString("pobillid1");
            // A row missing either id is dropped entirely and adds nothing to pushOrderData,
            // rowSalOutInfoMap or salOutEntryIds.
            if (poEntryId.isEmpty() || poBillId.isEmpty()) {
                continue;
            }
            Collection<Long> poEntryIdSet = null;
            //根据源单ID获取源单单据下的所有明细id集合（一对多）
            poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
            // Example: rows (bill 10, entry 100), (10, 100) and (10, 101) give pushOrderData
            // {10=[100, 101]}, because the set collapses the repeated entry, while
            // rowSalOutInfoMap gets {"100"=[row1, row2], "101"=[row3]}.
            if (poEntryIdSet == null) {
                poEntryIdSet = new HashSet<>(1024);
                poEntryIdSet.add(Long.parseLong(poEntryId));
                pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
            } else {
                poEntryIdSet.add(Long.parseLong(poEntryId));
                pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
            }

            //源单分录ID下对应多条下推入库的涉及数量信息
            List<Map<String, String>> salOutInfoS = rowSalOutInfoMap.get(poEntryId);
            // A new map per row keeps each shipment line's values apart even when several rows
            // share an order entry.
            Map<String, String> salOutInfoMap = new LinkedHashMap<>(1024);
            //收货数量
            BigDecimal receiveqty = bill.getBigDecimal("receiveqty1");
            // Zero or negative quantities omit the key instead of sending 0; toPlainString avoids
            // exponent notation, so entry 100 with 5.00 gives qty_100=5.00.
            if (receiveqty.compareTo(BigDecimal.ZERO) > 0) {
                salOutInfoMap.put("qty_" + poEntryId, receiveqty.toPlainString());
            }
            //发货单编号
            String saloutNo = bill.getString("billno1");
            //发货单id
            String saloutId = bill.getString("billid1");
            //发货单分录id
            String saloutEntryId = bill.getString("entryid1");
            salOutEntryIds.add(saloutEntryId);
            //批号
            String suplot1 = bill.getString("suplot1");
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date proddate1 = bill.getDate("proddate1");
            Date duedate1 = bill.getDate("duedate1");

            if (StringUtils.isNotEmpty(saloutNo)) {
                salOutInfoMap.put("saloutNo_" + poEntryId, saloutNo);
            }
            if (StringUtils.isNotEmpty(saloutId)) {
                salOutInfoMap.put("saloutId_" + poEntryId, saloutId);
            }
            if (StringUtils.isNotEmpty(saloutEntryId)) {
                salOutInfoMap.put("saloutEntryId_" + poEntryId, saloutEntryId);
            }
            if (StringUtils.isNotEmpty(suplot1)) {
                salOutInfoMap.put("suplot_" + poEntryId, suplot1);
            }
            // The null test must come first because SimpleDateFormat.format rejects a null date;
            // dates use the JVM default time zone.
            if (null != proddate1 && StringUtils.isNotEmpty(sf.format(proddate1))) {
                salOutInfoMap.put("proddate_" + poEntryId, sf.format(proddate1));
            }
            if (null != duedate1 && StringUtils.isNotEmpty(sf.format(duedate1))) {
                salOutInfoMap.put("duedate_" + poEntryId, sf.format(duedate1));
            }
            //看拓展批次管理增加的字段
            Map<String, String> autoExtStockBill = SDKTransferHelper.executeTransfer(bill, batchExtEntryPro);
            // Because the puts run in order, an extension key equal to a built-in one overwrites
            // it, and transferPropertyMap results in turn overwrite both.
            for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
            }

            // 需要额外设置的字段
            if (transferPropertyMap != null) {
                //根据源单据分录，得到目标单据,解析出目标单据中需要特殊处理的属性key, value值
                Map<String, String> transferPropertyBill = SDKTransferHelper.executeTransfer(bill, transferPropertyMap, false);
                if (!transferPropertyBill.isEmpty()) {
                    for (Map.Entry<String, String> proDataEntry : transferPropertyBill.entrySet()) {
                        salOutInfoMap.put(proDataEntry.getKey() + "_" + poEntryId, proDataEntry.getValue());
                    }
                }
            }

            // The list is created on the first row for an entry id and reused for later rows,
            // because rowSalOutInfoMap.get returned it above.
            if (salOutInfoS == null) {
                salOutInfoS = new ArrayList<>(64);
            }
            salOutInfoS.add(salOutInfoMap);
            rowSalOutInfoMap.put(poEntryId, salOutInfoS);
        }
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        toStockParamMap.put("sourceEntity", sourceEntity);
        toStockParamMap.put("targetEntity", targetEntity);
        //源单id及其下推的分录id集合
        toStockParamMap.put("pushOrderData", pushOrderData);
        //源单明细下多条提交入库记录  分录id--->qty : 数量 ; saloutNo_分录id : 出货单编号 ; saloutId_分录id: 出货单ID; saloutEntryId_分录id:出货单明细id; suplot_分录id:批号 ;  proddate_分录id:生产日期 ; duedate_分录id:到期日期
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        //发货单明细Id集合
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        toStockParamMap.put("needWriteBillNo", false);
        toStockParamMap.put("botpNumber", botpNumber);
        return toStockParamMap;
    }


}

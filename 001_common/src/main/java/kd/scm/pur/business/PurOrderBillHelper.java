package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 采购订单单据方法 (pur_order: billstatus, cfmstatus; entry materialentry: entrystatus, qty,
 * sumreceiptqty, sumrecretqty).
 */
public final class PurOrderBillHelper {

    private PurOrderBillHelper() {
    }

    /**
     * 校验采购订单能否生成销售出库：order pk -> whether a sales out-stock may be made from it. The
     * order must be audited and confirmed by the supplier (cfmstatus B), and every chosen entry row
     * (every row when none is chosen) must be open (entrystatus not B, closed) with quantity not
     * yet received: qty - sumreceiptqty + sumrecretqty > 0. An order not found gets false.
     */
    public static Map<Long, Boolean> verifyCanSalOutStock(Map<Long, Collection<Long>> checkMap) {
        Map<Long, Boolean> result = new LinkedHashMap<>(checkMap.size());
        checkMap.keySet().forEach(id -> result.put(id, Boolean.FALSE));
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "billstatus,cfmstatus,materialentry.entrystatus,materialentry.qty,materialentry.sumreceiptqty,materialentry.sumrecretqty",
                new QFilter[]{new QFilter("id", "in", checkMap.keySet())});
        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            Collection<Long> entryIds = checkMap.get(id);
            boolean can = BillStatusEnum.AUDIT.getVal().equals(order.getString("billstatus"))
                    && "B".equals(order.getString("cfmstatus"));
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (can && (entryIds.isEmpty() || entryIds.contains(row.getLong("id")))) {
                    BigDecimal openQty = row.getBigDecimal("qty").subtract(row.getBigDecimal("sumreceiptqty"))
                            .add(row.getBigDecimal("sumrecretqty"));
                    can = !"B".equals(row.getString("entrystatus")) && openQty.signum() > 0;
                }
            }
            result.put(id, can);
        }
        return result;
    }
}

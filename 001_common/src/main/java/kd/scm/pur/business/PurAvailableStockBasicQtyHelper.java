package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;

/**
 * 按基本单位计算采购订单可用数量, from the bills in the store. Orders: pur_order, entry
 * materialentry (id, poentryid = the ERP order entry id, basicqty, and the base quantities the
 * target bills wrote back: sumreceiptbaseqty, suminstockbaseqty, less their returns
 * sumrecretbaseqty, suminstockretbaseqty). Sales out-stock: scp_saloutstock, entry materialentry
 * (id, basicqty), the bill the project's delivery push makes.
 */
public final class PurAvailableStockBasicQtyHelper {

    private static final String BASIC_QTY = "basicqty";

    /** Each written-back order quantity and the return quantity that gives part of it back. */
    private static final Map<String, String> RETURN_PROPERTY = new HashMap<>(4);

    static {
        RETURN_PROPERTY.put("sumreceiptbaseqty", "sumrecretbaseqty");
        RETURN_PROPERTY.put("suminstockbaseqty", "suminstockretbaseqty");
    }

    private PurAvailableStockBasicQtyHelper() {
    }

    /** ERP order entry id -> base quantity that may still be stocked in. */
    public static Map<String, BigDecimal> queryMaxOrderStockBasicQty(Collection<String> erpOrderEntryIds, Map<String, String> customParams) {
        Map<String, BigDecimal> result = new HashMap<>(erpOrderEntryIds.size());
        for (DynamicObject row : queryOrderRows("materialentry.poentryid", erpOrderEntryIds)) {
            result.put(row.getString("poentryid"), available(row, "suminstockbaseqty"));
        }
        return result;
    }

    /** Sales out-stock entry id -> its base quantity. */
    public static Map<Long, BigDecimal> querySalOutStockBasicQty(Collection<Long> salOutEntryIds, Map<String, String> customParams) {
        Map<Long, BigDecimal> result = new HashMap<>(salOutEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query("scp_saloutstock", "materialentry.id id,materialentry.basicqty basicqty",
                new QFilter[]{new QFilter("materialentry.id", "in", salOutEntryIds)})) {
            result.put(row.getLong("id"), row.getBigDecimal(BASIC_QTY));
        }
        return result;
    }

    /**
     * Order entry id -> its base quantity (basicqty), what the target bill type wrote back (under
     * the name of customParamMap "valueproperty") and what is still available (availablebasicqty).
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        String property = writeProperty(customParamMap);
        Map<Long, Map<String, BigDecimal>> result = new LinkedHashMap<>(orderEntryIds.size());
        for (DynamicObject row : queryOrderRows("materialentry.id", orderEntryIds)) {
            Map<String, BigDecimal> qtys = new LinkedHashMap<>(4);
            qtys.put(BASIC_QTY, row.getBigDecimal(BASIC_QTY));
            if (property != null) {
                qtys.put(property, row.getBigDecimal(property));
            }
            qtys.put("availablebasicqty", available(row, property));
            result.put(row.getLong("id"), qtys);
        }
        return result;
    }

    /** Order entry id (text) -> the base quantity still available to the target bill type. */
    public static Map<String, BigDecimal> assembleOrderVerifyBasicQty(Map<String, BigDecimal> coreEntryIdBasicQty, Map<String, String> customParamMap) {
        String property = writeProperty(customParamMap);
        Map<String, BigDecimal> result = new LinkedHashMap<>(coreEntryIdBasicQty.size());
        for (DynamicObject row : queryOrderRows("materialentry.id", coreEntryIdBasicQty.keySet())) {
            result.put(row.getString("id"), available(row, property));
        }
        return result;
    }

    /** The order quantity the target entity writes back, in base units ("basicqty") or else in units. */
    public static Collection<String> getTargetWriteBasicProperty(String targetEntity, String qtyKind) {
        String property = OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(targetEntity);
        if (property == null) {
            return new ArrayList<>(0);
        }
        return Collections.singletonList(BASIC_QTY.equals(qtyKind) ? property : property.replace("baseqty", "qty"));
    }

    /** Operation keys on which a bill that writes the order back has its quantities checked. */
    public static Map<String, Collection<String>> getValidatorAvailableOperate(String entityNumber) {
        Map<String, Collection<String>> operates = new HashMap<>(2);
        if (OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(entityNumber) != null) {
            operates.put("operatekey", Arrays.asList("save", "submit", "audit"));
        }
        return operates;
    }

    /** The entry field of a bill that writes the order back which takes the available quantity. */
    public static Collection<String> getAvailableQtyField(String entityNumber, String qtyKind) {
        if (OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(entityNumber) == null) {
            return new ArrayList<>(0);
        }
        return Collections.singletonList("materialentry." + qtyKind);
    }

    private static String writeProperty(Map<String, String> customParamMap) {
        String property = customParamMap.get("valueproperty");
        return property != null ? property : OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(customParamMap.get("tgtbilltype"));
    }

    /** basicqty less the written-back quantity, plus what its returns gave back. */
    private static BigDecimal available(DynamicObject row, String property) {
        if (property == null) {
            return row.getBigDecimal(BASIC_QTY);
        }
        BigDecimal returned = RETURN_PROPERTY.containsKey(property) ? row.getBigDecimal(RETURN_PROPERTY.get(property)) : BigDecimal.ZERO;
        return row.getBigDecimal(BASIC_QTY).subtract(row.getBigDecimal(property)).add(returned);
    }

    private static Iterable<DynamicObject> queryOrderRows(String filterField, Collection<?> values) {
        return QueryServiceHelper.query("pur_order", "materialentry.id id,materialentry.poentryid poentryid,"
                        + "materialentry.basicqty basicqty,materialentry.sumreceiptbaseqty sumreceiptbaseqty,"
                        + "materialentry.suminstockbaseqty suminstockbaseqty,materialentry.sumrecretbaseqty sumrecretbaseqty,"
                        + "materialentry.suminstockretbaseqty suminstockretbaseqty",
                new QFilter[]{new QFilter(filterField, "in", values)});
    }
}

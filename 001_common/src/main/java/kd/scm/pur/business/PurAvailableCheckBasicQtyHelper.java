package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账可开票(可匹配)数量, from the bills in the store: a check bill row (pur_check, entry
 * materialentry) comes from a stock bill row (pur_instock, pur_receipt or pur_return, entry
 * materialentry) named by its srcentryid, whose unmatchqty / unmatchbaseqty is what is still
 * available to match.
 */
public final class PurAvailableCheckBasicQtyHelper {

    private static final String[] STOCK_ENTITIES = {"pur_instock", "pur_receipt", "pur_return"};

    private PurAvailableCheckBasicQtyHelper() {
    }

    /** Check entry id -> the unmatchqty and unmatchbaseqty of the stock row it comes from. */
    public static Map<Long, Map<String, BigDecimal>> assembleMatchAvailableBasicQty(Collection<Long> checkEntryIds, Map<String, String> customParamMap) {
        Map<Long, Long> checkToStock = new LinkedHashMap<>(checkEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query("pur_check", "materialentry.id id,materialentry.srcentryid srcentryid",
                new QFilter[]{new QFilter("materialentry.id", "in", checkEntryIds)})) {
            if (!row.getString("srcentryid").isEmpty()) {
                checkToStock.put(row.getLong("id"), row.getLong("srcentryid"));
            }
        }
        Map<Long, Map<String, BigDecimal>> stockQty = new HashMap<>(checkToStock.size());
        for (DynamicObject row : queryStockRows("materialentry.id", checkToStock.values())) {
            Map<String, BigDecimal> qtys = new LinkedHashMap<>(2);
            qtys.put("unmatchqty", row.getBigDecimal("unmatchqty"));
            qtys.put("unmatchbaseqty", row.getBigDecimal("unmatchbaseqty"));
            stockQty.put(row.getLong("key"), qtys);
        }
        Map<Long, Map<String, BigDecimal>> result = new LinkedHashMap<>(checkToStock.size());
        checkToStock.forEach((checkEntryId, stockEntryId) -> {
            if (stockQty.containsKey(stockEntryId)) {
                result.put(checkEntryId, stockQty.get(stockEntryId));
            }
        });
        return result;
    }

    /**
     * Source bill type -> source entry ids, to: source entry id (text) -> the unmatchqty of the
     * stock row made from it (its srcentryid).
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {
        Map<String, BigDecimal> result = new HashMap<>(16);
        for (Collection<Long> srcEntryIds : checkData.values()) {
            for (DynamicObject row : queryStockRows("materialentry.srcentryid", srcEntryIds)) {
                result.put(row.getString("key"), row.getBigDecimal("unmatchqty"));
            }
        }
        return result;
    }

    /** The stock rows whose entry field is one of the values: key (that field), unmatchqty, unmatchbaseqty. */
    private static List<DynamicObject> queryStockRows(String entryField, Collection<?> values) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String entity : STOCK_ENTITIES) {
            rows.addAll(QueryServiceHelper.query(entity, entryField + " key,materialentry.unmatchqty unmatchqty,"
                    + "materialentry.unmatchbaseqty unmatchbaseqty", new QFilter[]{new QFilter(entryField, "in", values)}));
        }
        return rows;
    }
}

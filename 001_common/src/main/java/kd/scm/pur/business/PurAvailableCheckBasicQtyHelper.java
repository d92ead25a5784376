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
 * 对账可开票(可匹配)数量, from the bills in the store. The available match quantity of a source
 * entry is the unmatched quantity (unmatchqty, unmatchbaseqty) the entry holds now, the quantity the
 * verify write-backs keep up to date (StoreVerifyServiceXkDataUtil, PurStockUnMatchDataUpdateService)
 * and a check row (pur_check, entry materialentry) copies from the source row its srcentryid names.
 * The source bill type is the entity; its entry is materialentry, or billentry for the inventory
 * bills (im_*), as the project names the entry of im_purinbill.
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
        List<DynamicObject> stockRows = new ArrayList<>();
        for (String entity : STOCK_ENTITIES) {
            stockRows.addAll(QueryServiceHelper.query(entity, "materialentry.id key,materialentry.unmatchqty unmatchqty,"
                    + "materialentry.unmatchbaseqty unmatchbaseqty", new QFilter[]{new QFilter("materialentry.id", "in", checkToStock.values())}));
        }
        for (DynamicObject row : stockRows) {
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
     * @param checkData      source bill type -> source entry ids
     * @param customParamMap custom parameters of the caller
     * @return source entry id (as text) -> available match quantity; entries not found are left out
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {
        Map<String, BigDecimal> availableQty = new HashMap<>(16);
        for (Map.Entry<String, Collection<Long>> data : checkData.entrySet()) {
            String entry = data.getKey().startsWith("im_") ? "billentry" : "materialentry";
            for (DynamicObject row : QueryServiceHelper.query(data.getKey(), entry + ".id id," + entry + ".unmatchqty unmatchqty",
                    new QFilter[]{new QFilter(entry + ".id", "in", data.getValue())})) {
                availableQty.put(row.getString("id"), row.getBigDecimal("unmatchqty"));
            }
        }
        return availableQty;
    }
}

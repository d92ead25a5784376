package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账可匹配数量。The available match quantity of a source entry is the unmatched quantity
 * (unmatchqty) the entry holds now, the quantity the verify write-backs keep up to date
 * (StoreVerifyServiceXkDataUtil, PurStockUnMatchDataUpdateService) and a check row copies. The
 * source bill type is the entity; its entry is materialentry, or billentry for the inventory
 * bills (im_*), as the project names the entry of im_purinbill.
 */
public class PurAvailableCheckBasicQtyHelper {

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

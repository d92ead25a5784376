package kd.scm.pur.business;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 采购单据通用方法
 */
public final class PurBillHelper {

    private PurBillHelper() {
    }

    /**
     * 按单据汇总选中的分录行：bill pk -> the pks of its selected entry rows. A row selected without an
     * entry row still puts its bill in the map (with no entry pk).
     */
    public static Map<Long, Collection<Long>> assembleBillOfEntry(List<ListSelectedRow> selectedRows) {
        Map<Long, Collection<Long>> billOfEntry = new LinkedHashMap<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Collection<Long> entryIds = billOfEntry.computeIfAbsent(toLong(row.getPrimaryKeyValue()), k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(toLong(row.getEntryPrimaryKeyValue()));
            }
        }
        return billOfEntry;
    }

    private static Long toLong(Object pk) {
        return pk instanceof Long ? (Long) pk : Long.valueOf(pk.toString());
    }
}

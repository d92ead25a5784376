package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;

/**
 * Stand-in for the host's conversion tracker: reads the source-to-target links the host recorded
 * when bills were pushed.
 */
public class BFTrackerServiceHelper {

    /** The target bills made from these source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntityNumber, Long[] sourceBillIds) {
        List<Long> ids = Arrays.asList(sourceBillIds);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (BFRow link : Host.links()) {
            if (link.getSId().getEntityNumber().equals(sourceEntityNumber) && ids.contains(link.getSId().getBillId())) {
                targets.computeIfAbsent(link.getId().getEntityNumber(), k -> new HashSet<>()).add(link.getId().getBillId());
            }
        }
        return targets;
    }

    /** The target rows made from these source rows of these source bills. */
    public static List<BFRow> loadTargetRowIds(String sourceEntityNumber, String entryKey, Long[] sourceBillIds,
                                               Long[] sourceEntryIds, OperateOption option) {
        List<Long> bills = Arrays.asList(sourceBillIds);
        List<Long> entries = Arrays.asList(sourceEntryIds);
        List<BFRow> rows = new ArrayList<>();
        for (BFRow link : Host.links()) {
            if (link.getSId().getEntityNumber().equals(sourceEntityNumber) && bills.contains(link.getSId().getBillId())
                    && entries.contains(link.getSId().getEntryId())) {
                rows.add(link);
            }
        }
        return rows;
    }
}

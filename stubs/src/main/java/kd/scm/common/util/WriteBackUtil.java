package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the outside library's part-rejection write-back to purchase order rows. The files
 * hand it only order row ids and the numbers of the receipt / in-stock bills, so the stand-in keeps
 * on each order row (matched by its poentryid) the numbers of the bills that part-rejected it, in
 * the row field partrejbillnos (comma separated; the files name no field): "delete" drops the
 * given numbers, any other operation adds them. The first list (callers pass the order row ids
 * twice) and the third argument (callers pass null) are not read.
 */
public class WriteBackUtil {

    public static void partRejWriteBack(List<Object> entryIds, List<Object> poEntryIds, Object rejParam, List<String> billNos,
                                        String opKey) {
        if (poEntryIds == null || poEntryIds.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.partrejbillnos",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (poEntryIds.stream().anyMatch(id -> String.valueOf(id).equals(row.getString("poentryid")))) {
                    String text = row.getString("partrejbillnos");
                    List<String> numbers = new ArrayList<>(text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(",")));
                    numbers.removeAll(billNos);
                    if (!"delete".equals(opKey)) {
                        numbers.addAll(billNos);
                    }
                    row.set("partrejbillnos", String.join(",", numbers));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}

package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 批量入库/收货的明细字段
 */
public final class PurBatchStockHelper {

    private PurBatchStockHelper() {
    }

    /**
     * 拓展单据类型增加的明细字段: target key -> row property of the fields that an extension adds
     * to the batch-stock selection rows (the form SDKTransferHelper.executeTransfer takes). The
     * standard rows carry none beyond those PurBatchStockPushParamAssmbleUtil sends itself (qty,
     * delivery bill, lot and dates), so the map is empty until an extension adds its fields here.
     */
    public static Map<String, String> assembleBatchExtEntryPro() {
        return new LinkedHashMap<>(16);
    }
}

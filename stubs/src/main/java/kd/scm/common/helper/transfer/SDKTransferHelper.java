package kd.scm.common.helper.transfer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the outside library's field transfer: copies the mapped fields of a row as text.
 * The map goes from the target key to the row's property (a path); numbers are written plain,
 * dates as yyyy-MM-dd HH:mm:ss, references as their pk. With skipEmpty an unset or empty value
 * is left out; otherwise it is sent as "".
 */
public class SDKTransferHelper {

    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> propertyMap) {
        return executeTransfer(row, propertyMap, true);
    }

    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> propertyMap, boolean skipEmpty) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            Object value = row.get(entry.getValue());
            String text;
            if (value instanceof BigDecimal) {
                text = ((BigDecimal) value).toPlainString();
            } else if (value instanceof Date) {
                text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            } else if (value instanceof DynamicObject) {
                text = String.valueOf(((DynamicObject) value).getPkValue());
            } else {
                text = value == null ? "" : value.toString();
            }
            if (!skipEmpty || !text.isEmpty()) {
                values.put(entry.getKey(), text);
            }
        }
        return values;
    }
}

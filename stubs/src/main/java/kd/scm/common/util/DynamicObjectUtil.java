package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the outside library's data-entity helpers.
 */
public class DynamicObjectUtil {

    /** The distinct non-empty values of an entry field over the rows of the bills, in order. */
    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String property) {
        List<String> values = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String value = row.getString(property);
                if (!value.isEmpty() && !values.contains(value)) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    /** The header fields of an entity, comma separated (entries left out). */
    public static String getSelectfields(String entityNumber, boolean withLocale) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, DynamicProperty> field : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().entrySet()) {
            if (!field.getKey().contains(".")) {
                fields.add(field.getKey());
            }
        }
        return String.join(",", fields);
    }

    /** The given fields and the fields of one entry of the entity, as entry.field. */
    public static String getEntrySelectfields(String selectFields, String entityNumber, String entryKey, boolean withLocale) {
        StringBuilder fields = new StringBuilder(selectFields);
        for (String field : EntityMetadataCache.getDataEntityType(entityNumber).getEntryType(entryKey).getProperties().keySet()) {
            fields.append(fields.length() > 0 ? "," : "").append(entryKey).append('.').append(field);
        }
        return fields.toString();
    }
}

package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host's JSON serialization, on fastjson. Whole numbers read back into untyped
 * collections and maps become Long, as the host's ids are.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return (T) longs(JSON.parseObject(json, type));
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** Turns Integer values inside maps, lists and sets into Long. */
    @SuppressWarnings("unchecked")
    public static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Set) {
            Set<Object> out = new LinkedHashSet<>();
            ((Set<Object>) value).forEach(v -> out.add(longs(v)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(longs(v)));
            return out;
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> out.put(k, longs(v)));
            return out;
        }
        return value;
    }
}

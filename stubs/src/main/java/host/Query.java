package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The store's query engine. A path is read header field by field: "org.number" follows the
 * reference org, "materialentry.qty" reads the entry row at hand (or, for an entry that is not
 * joined, every row of that entry). Query rows are flat: one per matching entry row when an entry
 * is selected or filtered, else one per bill, keyed by the alias or the path as written.
 */
public final class Query {

    private Query() {
    }

    /**
     * Copies of the bills of an entity that pass every filter. The entry the filters read is joined
     * once: its conditions hold together on one row of it (a bill without rows is tested as a whole).
     */
    public static List<DynamicObject> bills(String entity, QFilter[] filters) {
        List<DynamicObject> bills = Host.all(entity);
        String entry = entryOf(bills, properties(filters));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object rows = entry == null ? null : bill.values().get(entry);
            if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()
                    ? ((DynamicObjectCollection) rows).stream().anyMatch(row -> passes(bill, Collections.singletonMap(entry, row), filters))
                    : passes(bill, Collections.emptyMap(), filters)) {
                result.add(bill);
            }
        }
        return result;
    }

    /** Flat rows of the selected fields ("path", "path alias" or "path as alias"), ordered as asked. */
    public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> fields = fields(selectFields);
        List<DynamicObject> bills = Host.all(entity);
        Set<String> paths = new LinkedHashSet<>(fields.values());
        Set<String> filtered = properties(filters);
        paths.addAll(filtered);
        String entry = entryOf(bills, paths);
        boolean entryFiltered = entry != null && filtered.stream().anyMatch(p -> p.startsWith(entry + "."));
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(bill.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty() && !entryFiltered) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> current = entry == null ? Collections.emptyMap() : Collections.singletonMap(entry, entryRow);
                if (passes(bill, current, filters)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    fields.forEach((alias, path) -> row.put(alias, first(resolve(bill, current, path))));
                    result.add(row);
                }
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Every value the path has: one per entry row when the path crosses an entry not fixed by current. */
    public static List<Object> resolve(DynamicObject object, Map<String, DynamicObject> current, String path) {
        List<Object> values = new ArrayList<>();
        collect(object, current, path, values);
        return values;
    }

    private static void collect(DynamicObject object, Map<String, DynamicObject> current, String path, List<Object> values) {
        if (object == null) {
            values.add(null);
            return;
        }
        if (object.containsProperty(path)) {
            values.add(object.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = object.values().get(head);
        if (value instanceof DynamicObjectCollection) {
            if (dot < 0) {
                values.add(value);
            } else if (current.containsKey(head)) {
                collect(current.get(head), current, path.substring(dot + 1), values);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    collect(row, current, path.substring(dot + 1), values);
                }
            }
        } else if (dot < 0) {
            values.add(object.get(path));
        } else {
            collect(object.getDynamicObject(head), current, path.substring(dot + 1), values);
        }
    }

    /** Every property path the filters read. */
    private static Set<String> properties(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        return paths;
    }

    private static boolean passes(DynamicObject bill, Map<String, DynamicObject> current, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(bill, current, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object first(List<Object> values) {
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The entry the paths read, if any: the first path head that is an entry of some bill. */
    private static String entryOf(List<DynamicObject> bills, Set<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            for (DynamicObject bill : bills) {
                if (dot > 0 && bill.values().get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    /** Alias to path, in the order selected. */
    public static Map<String, String> fields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], parts[0]);
            }
        }
        return fields;
    }

    private static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Map<String, Object>> next = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}

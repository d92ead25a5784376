package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;

/**
 * The host's state while a job runs: the in-memory store of bills per entity, the host settings,
 * the id sequence and the calls the stand-ins recorded for other applications or systems.
 */
public final class Host {
    private static final Map<String, Map<Long, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final Map<String, Object> SETTINGS = new LinkedHashMap<>();
    private static final List<Map<String, Object>> CALLS = new ArrayList<>();
    private static final List<BFRow> LINKS = new ArrayList<>();
    /** Entity names under which the host keeps the same bills as another entity: name to stored name. */
    private static final Map<String, String> SAME_BILLS = new LinkedHashMap<>();
    private static final long FIRST_ID = 100000L;
    private static long sequence = FIRST_ID;

    static {
        SAME_BILLS.put("pur_receipt_return", "pur_receipt");
        SAME_BILLS.put("scp_ordchange", "pur_ordchange");
    }

    private Host() {
    }

    /** Empties the store, the settings, the recorded calls and links, and restarts the id sequence. */
    public static synchronized void reset() {
        sequence = FIRST_ID;
        STORE.clear();
        SETTINGS.clear();
        CALLS.clear();
        LINKS.clear();
        kd.bos.db.DB.execute(null, "DROP ALL OBJECTS");
    }

    public static synchronized long nextId() {
        return ++sequence;
    }

    public static Map<String, Object> settings() {
        return SETTINGS;
    }

    public static Object setting(String name) {
        return SETTINGS.get(name);
    }

    /** A yes/no host setting: true only when set to true (or "true"). */
    public static boolean flag(String name) {
        return Boolean.parseBoolean(String.valueOf(SETTINGS.get(name)));
    }

    /** Records a call to another application or system: what was called and with which arguments. */
    public static synchronized void record(String target, Object... args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("call", target);
        call.put("args", args);
        CALLS.add(call);
    }

    public static List<Map<String, Object>> calls() {
        return CALLS;
    }

    /** Records that a target row was made from a source row (the host's conversion tracker). */
    public static synchronized void link(BFRow row) {
        LINKS.add(row);
    }

    public static synchronized List<BFRow> links() {
        return new ArrayList<>(LINKS);
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(SAME_BILLS.getOrDefault(entity, entity), k -> new LinkedHashMap<>());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(STORE.keySet());
    }

    /** Copies of the stored bills of an entity, in the order they were stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        table(entity).values().forEach(bill -> bills.add(copy(bill, bill.getDynamicObjectType())));
        return bills;
    }

    /** A copy of the stored bill with this pk, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = table(entity).get(toLong(pk));
        return bill == null ? null : copy(bill, bill.getDynamicObjectType());
    }

    /** A copy of the stored bill with this pk in any entity (ids are unique across entities), or null. */
    public static synchronized DynamicObject findById(Object pk) {
        long id;
        try {
            id = toLong(pk);
        } catch (NumberFormatException e) {
            return null;
        }
        for (Map<Long, DynamicObject> bills : STORE.values()) {
            DynamicObject bill = bills.get(id);
            if (bill != null) {
                return copy(bill, bill.getDynamicObjectType());
            }
        }
        return null;
    }

    /**
     * Stores a copy of the bill under its entity; a bill or entry row without an id gets the next
     * id of the sequence, written onto the given object too. A stored bill takes the fields and
     * entries the saved one holds and keeps those it does not hold; a held entry gives the rows,
     * each keeping the fields of its stored row (same id) that it does not hold.
     */
    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        DynamicObject saved = copy(bill, bill.getDynamicObjectType());
        DynamicObject stored = table(bill.getDataEntityType().getName()).put(toLong(bill.getPkValue()), saved);
        if (stored != null) {
            keep(saved, stored);
        }
    }

    private static void keep(DynamicObject saved, DynamicObject stored) {
        stored.values().forEach((name, value) -> {
            Object held = saved.values().get(name);
            if (!saved.values().containsKey(name)) {
                saved.values().put(name, value);
            } else if (held instanceof DynamicObjectCollection && value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) held) {
                    ((DynamicObjectCollection) value).stream().filter(old -> toLong(old.getPkValue()) == toLong(row.getPkValue()))
                            .findFirst().ifPresent(old -> keep(row, old));
                }
            }
        });
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(toLong(pk)) != null;
    }

    /** Keeps the sequence above an id that came from outside (job data). */
    public static synchronized void seen(long id) {
        sequence = Math.max(sequence, id);
    }

    private static void assignIds(DynamicObject object) {
        if (toLong(object.getPkValue()) == 0L) {
            object.set("id", nextId());
        } else {
            seen(toLong(object.getPkValue()));
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Host::assignIds);
            }
        }
    }

    /** A deep copy: entries are copied row by row, references object by object. */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        source.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, rows.getDynamicObjectType())));
            } else if (value instanceof DynamicObject) {
                target.set(name, copy((DynamicObject) value, ((DynamicObject) value).getDynamicObjectType()));
            } else {
                target.set(name, value);
            }
        });
        return target;
    }

    /** A snapshot of the whole store, to roll back to when an operation fails. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        STORE.forEach((entity, bills) -> {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            bills.forEach((id, bill) -> rows.put(id, copy(bill, bill.getDynamicObjectType())));
            copy.put(entity, rows);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        STORE.clear();
        STORE.putAll(snapshot);
    }

    /** A new empty bill of the entity's type. */
    public static DynamicObject newBill(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}

/*
 * Loads bills from the in-memory store through Host and Query, ignoring selected properties and
 * order; pk lists drop repeated and unknown pks, and the type-based cache load also looks up its
 * missing pks by id alone.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's bill loading, on the in-memory store. Loads return copies of the whole
 * bills (every field, whatever is selected); a missing or repeated pk is skipped.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Host.newBill(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.bills(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : new java.util.LinkedHashSet<>(java.util.Arrays.asList(pks))) {
            DynamicObject bill = Host.get(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Host.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject bill = Host.get(entityName, pk);
            if (bill != null) {
                bills.put(bill.getPkValue(), bill);
            }
        }
        return bills;
    }

    /** A reference property's type is named like the property (BasedataProp): records not under it are found by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> bills = loadFromCache(pks, type.getName());
        for (Object pk : pks) {
            DynamicObject bill = bills.containsKey(pk) ? null : Host.findById(pk);
            if (bill != null) {
                bills.put(bill.getPkValue(), bill);
            }
        }
        return bills;
    }
}

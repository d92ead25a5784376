/*
 * Each row copies every column map that host.Query returns into a new row. queryDataSet does not
 * use algoKey, and exists asks Query.bills whether any bill matches.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's flat queries, on the in-memory store (see host.Query for how paths
 * and entry rows are read).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : Query.rows(entityName, selectFields, filters, orderBy)) {
            DynamicObject row = rows.addNew();
            values.forEach(row.values()::put);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        Query.rows(entityName, selectFields, filters, orderBy).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.bills(entityName, filters).isEmpty();
    }
}

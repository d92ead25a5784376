package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's data set: rows read once, front to back, either by iterating or by
 * hasNext/next.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    /** The rest of the rows, distinct over the given columns (one row per group). */
    public GroupbyDataSet groupBy(String[] columns) {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        while (hasNext()) {
            Row row = next();
            List<Object> key = new ArrayList<>();
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : columns) {
                key.add(row.get(column));
                values.put(column, row.get(column));
            }
            groups.putIfAbsent(key, new Row(values));
        }
        return new GroupbyDataSet(new DataSet(new ArrayList<>(groups.values())));
    }

    @Override
    public void close() {
        position = rows.size();
    }
}

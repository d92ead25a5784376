package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import host.Host;

/**
 * Stand-in for the host's data-set row: values by column label, matched ignoring case.
 */
public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Object[] ordered;

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
        this.ordered = values.values().toArray();
    }

    public Object get(String label) {
        return values.get(label);
    }

    public Object get(int index) {
        return ordered[index];
    }

    public String getString(String label) {
        Object v = get(label);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(String label) {
        Object v = get(label);
        return v == null ? null : Host.toLong(v);
    }

    public BigDecimal getBigDecimal(String label) {
        Object v = get(label);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(String label) {
        Object v = get(label);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String label) {
        return (Date) get(label);
    }

    public Map<String, Object> toMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

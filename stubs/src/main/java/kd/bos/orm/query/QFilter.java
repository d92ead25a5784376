package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host's query filter: "property operator value", joined with and/or. The store
 * evaluates it with test(): the resolver gives every value a property path has for the bill or
 * row at hand, and the condition holds when any of them matches.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        nests.forEach(nest -> paths.addAll(((QFilter) nest[1]).properties()));
        return paths;
    }

    /** Evaluates the filter, left to right, against the values the resolver gives per path. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testOwn(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(List<Object> actuals) {
        List<Object> candidates = actuals.isEmpty() ? Collections.singletonList(null) : actuals;
        for (Object actual : candidates) {
            if (matches(actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return Values.compare(actual, value) == 0;
            case "in":
                return values().stream().anyMatch(v -> Values.compare(actual, v) == 0);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }
}

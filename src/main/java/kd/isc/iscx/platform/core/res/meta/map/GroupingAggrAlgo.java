/*
 * Holds the per-group accumulators used by grouping aggregation. getInitValue gives the starting
 * state for an aggregate expression, handle folds one value into that state, and cast turns the
 * state into the final value. toJson and fromJson convert states to a serializable list and back.
 * A state is a plain value, a BigDecimal, a StringBuilder, a count map or the private Avg holder,
 * and each call to handle must receive the state returned by the previous call.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.Feature;

public class GroupingAggrAlgo {

    /**
     * Only AVG and COUNT need a non-null start; every other expression starts at null, so its
     * first value is taken as is.
     */
    public static Object getInitValue(String expr) {
        if ("AVG".equals(expr)) {
            return new Avg();
        }
        if ("COUNT".equals(expr)) {
            return 0;
        }
        return null;
    }

    public static Object handle(String expr, Object current, Object value) {
        // A null value leaves the state unchanged before the expression is checked. So COUNT
        // counts only non-null values, and even an unknown expression does not throw for null.
        if (value == null) {
            return current;
        }

        switch (expr) {
            case "VALUE-COUNT":
                return valueCount((Map<String, Object>) current, value);
            case "CONCAT(,)":
                return concat(current, value, ',');
            case "CONCAT(;)":
                return concat(current, value, ';');
            case "CONCAT(-)":
                return concat(current, value, '-');
            case "CONCAT(_)":
                return concat(current, value, '_');
            case "MIN":
                return min(current, value);
            case "MAX":
                return max(current, value);
            case "SUM":
                return sum(current, value);
            // Relies on the Avg created by getInitValue; current must not be null here.
            case "AVG":
                ((Avg)current).add(value);
                return current;
            case "COUNT":
                // Starting from 0, three non-null values give 3.
                return D.i(current) + 1;
            default:
                throw new UnsupportedOperationException(expr);
        }
    }

    private static Object valueCount(Map<String, Object> current, Object value) {
        if (current == null) {
            current = new HashMap<>();
        }
        // The size is checked before inserting, so the map can reach 1025 distinct keys, and the
        // next call then throws.
        if (current.size() > 1024) {
            throw new UnsupportedOperationException("too many values, exceeding 1024.");
        }
        // Keys are string forms, so the number 1 and the string "1" share one count.
        String key = String.valueOf(value);
        int count = D.i(current.get(key)) + 1;
        current.put(key, count);
        return current;
    }

    private static Object concat(Object current, Object value, char c) {
        // The first value is returned unchanged. The second call builds "a,b" in a new
        // StringBuilder, later calls append to it, and cast turns it into a String.
        if (current == null) {
            return value;
        }

        if (current instanceof StringBuilder) {
            ((StringBuilder) current).append(c).append(value);
            return current;
        }

        return new StringBuilder().append(current).append(c).append(value);
    }

    private static Object min(Object current, Object value) {
        if (current == null) {
            return value;
        }

        // The type of the new value picks the comparison. Strings use the collator from
        // Feature.COLLATOR; anything else is compared as BigDecimal via D.n. Ties keep current.
        if (value instanceof String) {
            String a = (String) current;
            String b = value.toString();
            return ((Collator) Feature.COLLATOR.get()).compare(a, b) <= 0 ? a : b;
        } else {
            BigDecimal a = D.n(current);
            BigDecimal b = D.n(value);
            return a.compareTo(b) <= 0 ? a : b;
        }
    }

    private static Object max(Object current, Object value) {
        if (current == null) {
            return value;
        }

        if (value instanceof String) {
            String a = (String) current;
            String b = value.toString();
            return ((Collator) Feature.COLLATOR.get()).compare(a, b) >= 0 ? a : b;
        } else {
            BigDecimal a = D.n(current);
            BigDecimal b = D.n(value);
            return a.compareTo(b) >= 0 ? a : b;
        }
    }

    private static Object sum(Object current, Object value) {
        // The first value is kept as given; from the second value on the total is a BigDecimal, so
        // 2 then 3 gives 5.
        if (current == null) {
            return value;
        }
        return D.n(current).add(D.n(value));
    }

    /**
     * Turns a state into its final value: Avg into its mean, a List into an array, a StringBuilder
     * into a String; other values are returned unchanged.
     */
    public static Object cast(Object v) {
        if (v == null) {
            return v;
        }
        if (v instanceof Avg) {
            return ((Avg) v).getValue();
        }
        if (v instanceof List) {
            return ((List) v).toArray();
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        return v;
    }

    public static List<Object> toJson(Object[] values) {
        List<Object> cloned = new ArrayList<>(values.length);
        for (Object value : values) {
            cloned.add(toJson(value));
        }
        return cloned;
    }

    /**
     * Avg becomes a marked map and lists are copied, so the JSON form shares no list instance with
     * the live state.
     */
    private static Object toJson(Object v) {
        if (v instanceof Avg) {
            return ((Avg) v).toJson();
        }
        if (v instanceof List) {
            return new ArrayList<Object>((List) v);
        }
        return v;
    }

    public static Object[] fromJson(List<Object> list) {
        Object[] values = new Object[list.size()];
        int i = 0;
        for (Object v : list) {
            // Each element goes through Avg.cast, which restores marked maps to Avg objects and
            // keeps other values.
            values[i++] = Avg.cast(v);
        }
        return values;
    }

    /**
     * Running sum and count for AVG. Its map form carries the #IS_AVG marker so that fromJson can
     * tell it apart from other maps.
     */
    private final static class Avg {

        private int count = 0;
        private BigDecimal sum = BigDecimal.ZERO;

        public String toString() {
            if (count == 0) {
                return "";
            }
            return sum + "/" + count;
        }

        private static Object cast(Object v) {
            if (v instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) v;
                // A map is restored only if it has exactly three entries and D.x reads #IS_AVG as
                // true, which matches what toJson writes.
                if (map.size() == 3 && D.x(map.get("#IS_AVG"))) {
                    Avg avg = new Avg();
                    avg.count = D.i(map.get("count"));
                    avg.sum = D.n(map.get("sum"));
                    return avg;
                }
            }
            return v;
        }

        private Object toJson() {
            Map<String, Object> map = new HashMap<>();
            map.put("count", count);
            map.put("sum", sum);
            map.put("#IS_AVG", true);

            return map;
        }

        private Double getValue() {
            // No values give null; otherwise, for example, sum 10 with count 4 yields 2.5 as a
            // double.
            if (count == 0) {
                return null;
            }
            return sum.doubleValue() / count;
        }

        private void add(Object value) {
            this.sum = sum.add(D.n(value));
            ++count;
        }
    }

}

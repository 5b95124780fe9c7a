// Stand-in for the host platform: a query filter, evaluated on in-memory rows
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** 行是否满足本条件及所有 and 条件 */
    public boolean test(DynamicObject row) {
        return matches(row.get(property)) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean matches(Object actual) {
        switch (op) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            default:
                // Only the eight operators above are evaluated in this stub, and any other throws.
                // The platform's QFilter also accepts further operators, such as like and is null.
                throw new IllegalArgumentException("Unsupported filter operator: " + op);
        }
    }

    // in / not in 的值：集合或数组
    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    /** 引用按 id、布尔按 "1"/"0"、数字按数值、日期按时间值比较；null 只等于 null */
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? (Object) ((DynamicObject) a).getLong("id") : a;
        b = b instanceof DynamicObject ? (Object) ((DynamicObject) b).getLong("id") : b;
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object v) {
        return "1".equals(v.toString()) || "true".equals(v.toString());
    }
}

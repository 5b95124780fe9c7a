// Stand-in for the host platform: a query filter, evaluated on in-memory rows
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** 行是否满足本条件及所有 and 条件；路径经过分录时任一分录行满足即可 */
    public boolean test(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        boolean match = false;
        for (Object actual : actuals) {
            match = match || matches(actual);
        }
        for (QFilter filter : ands) {
            match = match && filter.test(row);
        }
        return match;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : obj.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collect(row, path.substring(dot + 1), out);
            }
        } else if (head instanceof DynamicObject) {
            collect((DynamicObject) head, path.substring(dot + 1), out);
        } else {
            out.add(obj.get(path));
        }
    }

    private boolean matches(Object actual) {
        switch (op) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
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
                throw new IllegalArgumentException("Unsupported filter operator: " + op);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list = Collections.singletonList(value);
        }
        return list;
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
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toTime(a), toTime(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                // 非数字文本：按文本比较
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static long toTime(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Number ? ((Number) v).longValue() : DateUtils.parseDate(v.toString()).getTime();
    }
}

// Stand-in for the host platform: a data row typed by its entity schema
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import host.Database;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.login.utils.DateUtils;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (DataEntityProperty prop : type.getProperties().values()) {
            values.put(prop.getName(), defaultValue(prop));
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** 点分路径沿引用取值；中间一步为空时取末字段类型的默认值 */
    public Object get(String path) {
        return walk(path, false);
    }

    public String getString(String path) {
        Object value = walk(path, true);
        if (value == NULL_STEP) {
            // 中间一步为空：文本为 ""，其他类型为 null
            return "text".equals(lastProperty(path).getType()) ? "" : null;
        }
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : toDecimal(value);
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof String ? DateUtils.parseDate((String) value) : (Date) value;
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /** 按字段类型转换后赋值（字段名不含点） */
    public void set(String name, Object value) {
        values.put(name, convert(property(type, name), value));
    }

    private static final Object NULL_STEP = new Object();

    private Object walk(String path, boolean markNullStep) {
        String[] steps = path.split("\\.");
        DynamicObject current = this;
        for (int i = 0; i < steps.length - 1; i++) {
            DataEntityProperty prop = property(current.type, steps[i]);
            if (!"ref".equals(prop.getType())) {
                throw new IllegalArgumentException(steps[i] + " of " + current.type.getName() + " is not a reference");
            }
            current = (DynamicObject) current.values.get(steps[i]);
            if (current == null) {
                DataEntityProperty last = lastProperty(path);
                return markNullStep ? NULL_STEP : defaultValue(last);
            }
        }
        String last = steps[steps.length - 1];
        property(current.type, last);
        return current.values.get(last);
    }

    /** 按元数据解析路径的末字段 */
    private DataEntityProperty lastProperty(String path) {
        String[] steps = path.split("\\.");
        MainEntityType t = type;
        for (int i = 0; i < steps.length - 1; i++) {
            t = EntityMetadataCache.getDataEntityType(property(t, steps[i]).getRefEntity());
        }
        return property(t, steps[steps.length - 1]);
    }

    private static DataEntityProperty property(MainEntityType t, String name) {
        DataEntityProperty prop = t.getProperties().get(name);
        if (prop == null) {
            throw new IllegalArgumentException("Entity " + t.getName() + " has no property " + name);
        }
        return prop;
    }

    private static Object defaultValue(DataEntityProperty prop) {
        switch (prop.getType()) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "int": return 0;
            case "long": return 0L;
            case "entry": return new DynamicObjectCollection(prop.getEntryType());
            default: return null;
        }
    }

    private static Object convert(DataEntityProperty prop, Object value) {
        if (value == null || "".equals(value) && !"text".equals(prop.getType())) {
            return defaultValue(prop);
        }
        switch (prop.getType()) {
            case "text":
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return value instanceof Date ? value : DateUtils.parseDate(value.toString());
            case "ref":
                return toRef(prop.getRefEntity(), value);
            default:
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType());
                for (Object row : (Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
                return rows;
        }
    }

    private static DynamicObject toRef(String entity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = toLong(value);
        if (id == 0) {
            return null;
        }
        DynamicObject row = Database.load(entity, id);
        if (row == null) {
            // 库中没有该行：只带 id 的空对象
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", id);
        }
        return row;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}

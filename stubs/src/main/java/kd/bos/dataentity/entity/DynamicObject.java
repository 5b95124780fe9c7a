// Stand-in for the host platform: a data row typed by its entity schema
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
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
        Object value = walk(path);
        return value == NULL_STEP ? defaultValue(lastProperty(path)) : value;
    }

    public String getString(String path) {
        Object value = walk(path);
        if (value == NULL_STEP) {
            // 中间一步为空：文本为 ""，其他类型为 null
            return "text".equals(lastProperty(path).getType()) ? "" : null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        return (Boolean) get(path);
    }

    public BigDecimal getBigDecimal(String path) {
        return (BigDecimal) get(path);
    }

    public Date getDate(String path) {
        return (Date) get(path);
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

    // 中间一步为空时返回 NULL_STEP
    private Object walk(String path) {
        String[] steps = path.split("\\.");
        DynamicObject current = this;
        for (int i = 0; i < steps.length - 1; i++) {
            property(current.type, steps[i]);
            current = (DynamicObject) current.values.get(steps[i]);
            if (current == null) {
                return NULL_STEP;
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
                return value.toString();
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value) || "true".equals(value);
            case "date":
                return value instanceof Date ? value : DateUtils.parseDate(value.toString());
            case "ref":
                return toRef(prop.getRefEntity(), value);
            default:
                // 分录：DynamicObjectCollection
                return value;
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
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}

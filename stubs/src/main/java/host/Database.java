// Stand-in for the host platform: the in-memory database (rows per entity; references stored as ids)
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Database {
    /** 引用关联的最大层数，防止循环引用 */
    private static final int MAX_DEPTH = 4;
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new TreeMap<>();
    private static long lastId;

    private Database() {
    }

    public static void reset() {
        TABLES.clear();
        lastId = 0;
    }

    /** 用例文件形式的行：引用为 id，日期为 "yyyy-MM-dd[ HH:mm:ss]"，分录为行列表 */
    public static void insert(String entity, Map<String, Object> jsonRow) {
        save(fromJson(entity, jsonRow, null));
    }

    /** 新 id，均大于已见过的所有 id */
    public static long[] genIds(int n) {
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = ++lastId;
        }
        return ids;
    }

    public static DynamicObject load(String entity, long id) {
        return load(entity, id, 0);
    }

    public static List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (Map<String, Object> row : TABLES.getOrDefault(entity, Map.of()).values()) {
            result.add(toObject(type, row, 0));
        }
        return result;
    }

    /** 按 id 新增或覆盖；id 为 0 时分配新 id */
    public static void save(DynamicObject obj) {
        long id = giveId(obj);
        TABLES.computeIfAbsent(obj.getDataEntityType().getName(), key -> new LinkedHashMap<>()).put(id, toRow(obj));
    }

    /** 同一行的另一个对象（引用重新关联） */
    public static DynamicObject copy(DynamicObject obj) {
        return toObject(obj.getDataEntityType(), toRow(obj), 0);
    }

    public static void delete(String entity, long id) {
        TABLES.getOrDefault(entity, new LinkedHashMap<>()).remove(id);
    }

    /** 存储的行只整行替换、从不原地修改，所以复制各表即可 */
    public static Object snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new TreeMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return new Object[]{copy, lastId};
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        Object[] saved = (Object[]) snapshot;
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, Map<String, Object>>>) saved[0]);
        lastId = (Long) saved[1];
    }

    /** 存储形式的行（引用为 Long id，日期为 Date），用于打印与断言 */
    public static List<Map<String, Object>> rows(String entity) {
        return new ArrayList<>(TABLES.getOrDefault(entity, Map.of()).values());
    }

    /** 按名称排序 */
    public static Set<String> entities() {
        return TABLES.keySet();
    }

    /** 把用例文件形式的字段值写到 base 上（base 为 null 时新建对象） */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromJson(String entity, Map<String, Object> json, DynamicObject base) {
        DynamicObject obj = base != null ? base : new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DataEntityProperty prop = obj.getDataEntityType().getProperties().get(field.getKey());
            Object value = field.getValue();
            if (prop != null && "entry".equals(prop.getType()) && value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType());
                for (Object row : (List<?>) value) {
                    rows.add(fromJson(null, (Map<String, Object>) row, new DynamicObject(prop.getEntryType())));
                }
                value = rows;
            }
            obj.set(field.getKey(), value);
        }
        lastId = Math.max(lastId, obj.getLong("id"));
        return obj;
    }

    private static long giveId(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0) {
            id = genIds(1)[0];
            obj.set("id", id);
        }
        lastId = Math.max(lastId, id);
        obj.getDataEntityState().setFromDatabase(true);
        return id;
    }

    private static DynamicObject load(String entity, long id, int depth) {
        Map<Long, Map<String, Object>> rows = TABLES.get(entity);
        Map<String, Object> row = rows == null ? null : rows.get(id);
        return row == null ? null : toObject(EntityMetadataCache.getDataEntityType(entity), row, depth);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(MainEntityType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (DataEntityProperty prop : type.getProperties().values()) {
            Object value = row.get(prop.getName());
            if (value == null) {
                continue;
            }
            if ("ref".equals(prop.getType())) {
                long refId = (Long) value;
                DynamicObject ref = depth < MAX_DEPTH ? load(prop.getRefEntity(), refId, depth + 1) : null;
                if (ref == null) {
                    // 行不存在（或超过层数）：只带 id 的空对象
                    ref = new DynamicObject(EntityMetadataCache.getDataEntityType(prop.getRefEntity()));
                    ref.set("id", refId);
                }
                value = ref;
            } else if ("entry".equals(prop.getType())) {
                DynamicObjectCollection entryRows = new DynamicObjectCollection(prop.getEntryType());
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
                    entryRows.add(toObject(prop.getEntryType(), entryRow, depth));
                }
                value = entryRows;
            }
            obj.set(prop.getName(), value);
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static Map<String, Object> toRow(DynamicObject obj) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (DataEntityProperty prop : obj.getDataEntityType().getProperties().values()) {
            Object value = obj.get(prop.getName());
            if ("ref".equals(prop.getType())) {
                long refId = value == null ? 0 : ((DynamicObject) value).getLong("id");
                value = refId == 0 ? null : refId;
            } else if ("entry".equals(prop.getType())) {
                List<Map<String, Object>> entryRows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    giveId(entryRow);
                    entryRows.add(toRow(entryRow));
                }
                value = entryRows;
            }
            row.put(prop.getName(), value);
        }
        return row;
    }
}

// Stand-in for the HR base platform: data access to one entity over the in-memory database
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    /** 返回整行（不按字段列表裁剪）；filters 为空时返回全部 */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return find(filters).toArray(new DynamicObject[0]);
    }

    /** orderBy: "field asc|desc"，可逗号分隔多个 */
    @SuppressWarnings("unchecked")
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = find(filters);
        Comparator<DynamicObject> order = null;
        for (String part : orderBy == null ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
            if (part.isEmpty()) {
                continue;
            }
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(row.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            one = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Database.save(obj);
        }
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            Database.delete(entity, Long.parseLong(id.toString()));
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : find(filters)) {
            Database.delete(entity, row.getLong("id"));
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    private List<DynamicObject> find(QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Database.loadAll(entity)) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(row));
            }
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : (Comparable) value;
    }
}

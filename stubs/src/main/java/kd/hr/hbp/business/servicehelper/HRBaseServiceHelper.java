// Stand-in for the HR base platform: data access to one entity over the in-memory database
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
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

    /** 返回整行（不按字段列表裁剪）；filters 为空数组时返回全部 */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return find(filters).toArray(new DynamicObject[0]);
    }

    /** orderBy: "field asc|desc"；空值在前 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = find(filters);
        // Only the first word is used as the sort field, with an optional asc or desc after it. An
        // orderBy naming several comma-separated fields, which the platform accepts, is not split
        // into separate sort keys.
        String[] words = orderBy.split(" ");
        Comparator<DynamicObject> order = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(words.length > 1 && "desc".equals(words[1]) ? order.reversed() : order);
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
            Database.delete(entity, (Long) id);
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
        List<DynamicObject> rows = Database.loadAll(entity);
        rows.removeIf(row -> !Arrays.stream(filters).allMatch(filter -> filter.test(row)));
        return rows;
    }
}

/*
 * Reads tax file versions by boid and groups them per boid in effective-date order, skipping the
 * deleted or discarded data statuses. getTaxFileFirstEffectRecords builds on that grouping and
 * reduces each group to its earliest non-null bsed. Both results are maps keyed by boid in which a
 * boid without usable rows is simply absent. A missing key therefore means no record, which is how
 * BankCardSaveValidator decides to fall back to the file's own date.
 */
package kd.sit.itc.business.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税档案公共查询
 */
public class SitCommonServiceHelper {

    /**
     * Data statuses of versions that were deleted or discarded; they never count as records.
     */
    private static final String[] DELETED_DATA_STATUS = new String[]{"-1", "-2"};

    private SitCommonServiceHelper() {
    }

    /**
     * 按档案boid获取档案所有版本（含当前版本）的记录，按生效日期升序
     *
     * @param boids 档案boid
     * @return boid -> 该档案未删除的各版本记录；没有记录的boid不在结果中
     */
    public static Map<Long, List<DynamicObject>> getTaxFileEffectRecords(Set<Long> boids) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        QFilter filter = new QFilter("boid", "in", boids);
        filter.and("datastatus", "not in", DELETED_DATA_STATUS);
        // Sorting by bsed ascending in the query is what gives each list its date order, because
        // the grouping loop keeps rows in the order received.
        DynamicObject[] records = new HRBaseServiceHelper("itc_taxfile").query(
                "id,boid,number,bsed,bsled,status,taxstatus,datastatus,iscurrentversion",
                new QFilter[]{filter}, "bsed asc");
        for (DynamicObject record : records) {
            // A list is created for a boid only when its first row arrives, which is why boids
            // with no surviving row never get a key.
            result.computeIfAbsent(record.getLong("boid"), key -> new ArrayList<>()).add(record);
        }
        return result;
    }

    /**
     * 按档案boid获取档案的最早生效日期
     *
     * @param boids 档案boid
     * @return boid -> 最早生效日期；没有记录（或记录都没有生效日期）的boid不在结果中
     */
    public static Map<Long, Date> getTaxFileFirstEffectRecords(Set<Long> boids) {
        Map<Long, Date> result = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> entry : getTaxFileEffectRecords(boids).entrySet()) {
            Date first = null;
            // The minimum is taken explicitly, so a record without bsed does not count.
            for (DynamicObject record : entry.getValue()) {
                Date bsed = record.getDate("bsed");
                if (bsed != null && (first == null || bsed.before(first))) {
                    // Example: versions with bsed null, 2021-03-01 and 2020-01-01 give first =
                    // 2020-01-01; the null one is passed over rather than compared.
                    first = bsed;
                }
            }
            // A boid whose versions all lack bsed gets no entry, so the caller's own fallback
            // applies.
            if (first != null) {
                result.put(entry.getKey(), first);
            }
        }
        return result;
    }
}

// Stand-in for the iit app's person service: the iit_person row of each tax file's person in force in a date range
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.DateRange;

/**
 * 个税人员服务（个税人员的有效期为 startdate 至 enddate，enddate 为空表示不限）
 */
final class IitPersonService {

    private IitPersonService() {
    }

    /**
     * 各档案人员在区间内有效的个税人员；有多条时取开始日期最晚的
     *
     * @param request 档案id -> {personId: 人员id, dateRange: DateRange}
     * @return 档案id -> iit_person，没有的不含
     */
    static HashMap<Long, DynamicObject> findByIdsAndDateRanges(Map<Long, Map<String, Object>> request) {
        HashMap<Long, DynamicObject> result = new HashMap<>();
        Set<Long> personIds = new HashSet<>();
        request.values().forEach(item -> personIds.add((Long) item.get("personId")));
        DynamicObject[] rows = new HRBaseServiceHelper("iit_person").query(
                "id,person,name,number,credentialstype,credentialsnum,nationality,startdate,enddate",
                new QFilter[]{new QFilter("person", "in", personIds)});
        for (Map.Entry<Long, Map<String, Object>> entry : request.entrySet()) {
            long personId = (Long) entry.getValue().get("personId");
            DateRange range = (DateRange) entry.getValue().get("dateRange");
            DynamicObject found = null;
            for (DynamicObject row : rows) {
                if (row.getLong("person.id") != personId || !SitDateUtil.isDateRangeOverlap(row.getDate("startdate"),
                        row.getDate("enddate"), range.getStartDate(), range.getEndDate())) {
                    continue;
                }
                if (found == null || SitDateUtil.toYearMonthDay(row.getDate("startdate"))
                        > SitDateUtil.toYearMonthDay(found.getDate("startdate"))) {
                    found = row;
                }
            }
            if (found != null) {
                result.put(entry.getKey(), found);
            }
        }
        return result;
    }
}

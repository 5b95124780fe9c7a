/*
 * Finds which tax tasks may not be deleted. Tasks flagged as having tax records are marked from
 * their own field, and the rest are checked with one query for non-discarded raw data rows that
 * point at them.
 */
package kd.sit.itc.business.taxtask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;

/**
 * 个税任务删除前的检查
 */
public class TaxTaskCheckTypeHelper {

    private TaxTaskCheckTypeHelper() {
    }

    /**
     * 检查个税任务是否已有个税记录或个税源数据
     *
     * @param tasks 个税任务
     * @return 任务id -> 不允许删除的原因；可删除的任务不在结果中
     */
    public static Map<Long, TaxTaskCheckTypeEnum> checkInfoOfTaskList(List<DynamicObject> tasks) {
        Map<Long, TaxTaskCheckTypeEnum> result = new HashMap<>();
        Set<Long> otherTaskIds = new HashSet<>(tasks.size());
        for (DynamicObject task : tasks) {
            // A task with a tax record is left out of the raw data query, so it always keeps
            // EXIST_TAX_RECORD.
            if (task.getBoolean("isexisttaxrecord")) {
                result.put(task.getLong("id"), TaxTaskCheckTypeEnum.EXIST_TAX_RECORD);
            } else {
                otherTaskIds.add(task.getLong("id"));
            }
        }
        // 个税源数据（非废弃）
        QFilter filter = new QFilter("taxtask.id", "in", otherTaskIds);
        filter.and("status", "!=", "E");
        DynamicObject[] rawData = new HRBaseServiceHelper("itc_taxrawdatabasic").query("id,taxtask",
                new QFilter[]{filter});
        for (DynamicObject row : rawData) {
            // Several raw rows for one task just rewrite the same entry with the same reason.
            result.put(row.getLong("taxtask.id"), TaxTaskCheckTypeEnum.EXIST_TAX_RAW_DATA);
        }
        return result;
    }
}

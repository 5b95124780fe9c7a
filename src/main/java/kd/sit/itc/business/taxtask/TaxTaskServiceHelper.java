/*
 * Maintains per-task snapshot rows holding tax category and data count. createTaxTaskSnapshot
 * first deletes every existing snapshot of the given tasks and then saves one new row per
 * taxtaskcatgentry entry. Calling it twice therefore leaves one set of rows, not two. clearCache
 * only writes a log line.
 */
package kd.sit.itc.business.taxtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税任务服务：任务快照
 */
public class TaxTaskServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskServiceHelper.class);

    private static final String SNAPSHOT = "itc_taxtasksnapshot";

    private TaxTaskServiceHelper() {
    }

    /**
     * 清除任务的缓存。本模块不缓存任务数据（快照每次保存后从数据库重建），无可清除
     *
     * @param taskId 任务id
     */
    public static void clearCache(long taskId) {
        LOGGER.info("clearCache: task {} has no cache", taskId);
    }

    /**
     * 按任务的个税种类分录生成任务快照，替换任务原有的快照
     *
     * @param tasks 个税任务（含 taxtaskcatgentry）
     */
    public static void createTaxTaskSnapshot(DynamicObject[] tasks) {
        Set<Long> taskIds = Arrays.stream(tasks).map(task -> task.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SNAPSHOT);
        // The delete runs before any rows are built, so a task whose entry collection is empty
        // ends up with no snapshots at all.
        helper.deleteByFilter(new QFilter[]{new QFilter("taxtask.id", "in", taskIds)});

        List<DynamicObject> snapshots = new ArrayList<>();
        for (DynamicObject task : tasks) {
            for (DynamicObject entry : task.getDynamicObjectCollection("taxtaskcatgentry")) {
                DynamicObject snapshot = helper.generateEmptyDynamicObject();
                snapshot.set("taxtask", task);
                snapshot.set("taxcategory", entry.getDynamicObject("taxcategory"));
                snapshot.set("taxdatanum", entry.getInt("taxdatanum"));
                snapshots.add(snapshot);
            }
        }
        // All rows of all tasks are saved together in one call after the loop.
        helper.save(snapshots.toArray(new DynamicObject[0]));
        LOGGER.info("createTaxTaskSnapshot: tasks {}, snapshot rows {}", taskIds, snapshots.size());
    }
}

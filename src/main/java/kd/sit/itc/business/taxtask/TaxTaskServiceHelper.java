package kd.sit.itc.business.taxtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税任务服务：任务快照及其缓存
 */
public class TaxTaskServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxTaskServiceHelper.class);

    private static final String SNAPSHOT = "itc_taxtasksnapshot";

    /**
     * 任务id -> 该任务最近写入的快照行
     */
    private static final Map<Long, List<DynamicObject>> SNAPSHOT_CACHE = new ConcurrentHashMap<>();

    private TaxTaskServiceHelper() {
    }

    /**
     * 清除任务的缓存
     *
     * @param taskId 任务id
     */
    public static void clearCache(long taskId) {
        SNAPSHOT_CACHE.remove(taskId);
    }

    /**
     * 按任务的个税种类分录生成任务快照，替换任务原有的快照
     *
     * @param tasks 个税任务（含 taxtaskcatgentry）
     */
    public static void createTaxTaskSnapshot(DynamicObject[] tasks) {
        if (tasks == null || tasks.length == 0) {
            return;
        }
        Set<Long> taskIds = Arrays.stream(tasks).map(task -> task.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SNAPSHOT);
        helper.deleteByFilter(new QFilter[]{new QFilter("taxtask.id", "in", taskIds)});

        List<DynamicObject> snapshots = new ArrayList<>();
        for (DynamicObject task : tasks) {
            List<DynamicObject> taskSnapshots = new ArrayList<>();
            for (DynamicObject entry : task.getDynamicObjectCollection("taxtaskcatgentry")) {
                DynamicObject snapshot = helper.generateEmptyDynamicObject();
                snapshot.set("taxtask", task);
                snapshot.set("taxcategory", entry.getDynamicObject("taxcategory"));
                snapshot.set("taxdatanum", entry.getInt("taxdatanum"));
                taskSnapshots.add(snapshot);
            }
            snapshots.addAll(taskSnapshots);
            SNAPSHOT_CACHE.put(task.getLong("id"), taskSnapshots);
        }
        if (!snapshots.isEmpty()) {
            helper.save(snapshots.toArray(new DynamicObject[0]));
        }
        LOGGER.info("createTaxTaskSnapshot: tasks {}, snapshot rows {}", taskIds, snapshots.size());
    }
}

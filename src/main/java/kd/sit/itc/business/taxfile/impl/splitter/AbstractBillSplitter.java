/*
 * Decides, for each tax file row being imported, whether it starts a new file or becomes a new
 * version of an existing one. doSplitBills keeps only rows not loaded from the database and not
 * already failed, and finds the current non-discarded version for each row's number in one query.
 * Matching rows are then rewritten with freshly generated ids, the existing boid and a sourcevid
 * link to the current version. Rows whose effective date does not move past the current version's
 * are reported as failures and left unchanged.
 */
package kd.sit.itc.business.taxfile.impl.splitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税档案导入拆单：导入行按档案编号拆为新档案或已有档案的新版本
 */
public abstract class AbstractBillSplitter {

    private static final Log LOGGER = LogFactory.getLog(AbstractBillSplitter.class);

    private static final String TAX_FILE = "itc_taxfile";

    protected AbstractBillSplitter() {
    }

    /**
     * 拆单。导入的新行（未从数据库加载）中：
     * 1. 编号对应已有档案（当前版本，非废弃）的行，成为该档案的新版本：boid 取该档案的 boid，
     * 非当前版本，新id，sourcevid 为当前版本的id，保存后由历史模型生成版本；
     * 生效日期不晚于档案当前生效日期的行作为失败项；
     * 2. 其他行仍为新档案（当前版本）。
     *
     * @param files   导入的档案
     * @param context 操作上下文，已失败的档案不拆
     * @return 拆单结果，失败项为不能成为新版本的行
     */
    public static BatchResult<DynamicObject> doSplitBills(List<DynamicObject> files, TaxFileOpContext context) {
        BatchResult<DynamicObject> result = new BatchResult<>();
        List<DynamicObject> importFiles = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            // Rows loaded from the database are edits rather than imports, so their identity is
            // kept; rows already failed in this operation are left alone.
            if (!file.getDataEntityState().getFromDatabase() && !context.isFailed(file.getLong("id"))) {
                importFiles.add(file);
            }
        }
        Map<String, DynamicObject> existFiles = queryExistFiles(importFiles);
        // 成为新版本的行 -> 档案当前版本
        Map<DynamicObject, DynamicObject> versionToCurrent = new LinkedHashMap<>(importFiles.size());
        for (DynamicObject file : importFiles) {
            DynamicObject current = existFiles.get(file.getString("number"));
            // Unmatched numbers, including blank ones that queryExistFiles drops, stay as new
            // current versions.
            if (current == null) {
                // 新档案
                file.set("iscurrentversion", Boolean.TRUE);
                continue;
            }
            Date currentBsed = current.getDate("bsed");
            Date bsed = file.getDate("bsed");
            // The new bsed must be strictly later: with a current version dated 2023-01-01, a row
            // dated 2023-01-01 or earlier, or with no date, fails. When the current version has no
            // bsed, any row passes.
            if (currentBsed != null && (bsed == null || !bsed.after(currentBsed))) {
                String date = DateUtils.formatDate(currentBsed, "yyyy-MM-dd");
                result.addFail(file, ResManager.loadKDString("档案“{0}”的生效日期须晚于其当前版本的生效日期{1}。",
                        "AbstractBillSplitter_0", "sit-itc-business", file.getString("number"), date));
                continue;
            }
            // Insertion order follows the import order, which decides which generated id each row
            // receives.
            versionToCurrent.put(file, current);
        }

        // 新版本
        long[] ids = ORM.create().genLongIds(TAX_FILE, versionToCurrent.size());
        int i = 0;
        for (Map.Entry<DynamicObject, DynamicObject> entry : versionToCurrent.entrySet()) {
            DynamicObject file = entry.getKey();
            DynamicObject current = entry.getValue();
            LOGGER.info("doSplitBills: file {} becomes a version of {}, id {}", file.getString("number"),
                    current.getLong("boid"), ids[i]);
            // The row takes a new id because the current version keeps its own; sourcevid points
            // at that current version, and iscurrentversion false leaves the current flag on the
            // existing record.
            file.set("id", ids[i++]);
            file.set("boid", current.getLong("boid"));
            file.set("sourcevid", current.getLong("id"));
            file.set("iscurrentversion", Boolean.FALSE);
        }
        return result;
    }

    /**
     * 按编号查询已有档案的当前版本
     */
    private static Map<String, DynamicObject> queryExistFiles(List<DynamicObject> files) {
        // Blank numbers are dropped, so rows without a number are never matched to an existing
        // file.
        Set<String> numbers = files.stream().map(file -> file.getString("number"))
                .filter(number -> !number.isEmpty()).collect(Collectors.toSet());
        Map<String, DynamicObject> result = new HashMap<>(numbers.size());
        QFilter filter = new QFilter("number", "in", numbers);
        // Only current, non-discarded versions match; if several rows shared a number, the last
        // one read would win in the map.
        filter.and("iscurrentversion", "=", "1");
        filter.and("status", "!=", "E");
        DynamicObject[] exists = new HRBaseServiceHelper(TAX_FILE).query("id,boid,number,bsed",
                new QFilter[]{filter});
        for (DynamicObject exist : exists) {
            result.put(exist.getString("number"), exist);
        }
        return result;
    }
}

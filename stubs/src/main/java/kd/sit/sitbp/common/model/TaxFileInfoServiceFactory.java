// Replacement for the base module kd.sit.sitbp: sub-info of tax files (check, store, look up) and deleting or abandoning files
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 个税档案子表信息：随档案传入的子表数据（outerInfo）的校验与保存、子表当前数据的查询，以及档案的删除与废弃。
 * 子表数据以 taxfile 关联档案的 boid；子表的当前数据是数据状态为“0”或“1”的数据中生效日期最晚的一条。
 */
public class TaxFileInfoServiceFactory {

    private static final Log LOGGER = LogFactory.getLog(TaxFileInfoServiceFactory.class);

    private static final String TAX_FILE = "itc_taxfile";

    private static final String IIT_PERSON = "iit_person";

    private static final String PROJECT = "sit-sitbp-common";

    /** 个税档案的子表实体 */
    private static final List<String> SUB_INFO_ENTITIES = List.of("itc_taxcontact", "itc_employment",
            "itc_overseasperson", "itc_specialinfo", "itc_investor", "itc_bankcard");

    /** 子表业务读取的档案字段（另有id） */
    private static final List<String> TAX_FILE_FIELDS = List.of("boid", "bsed", "person");

    /** 提交、审核后子表数据的单据状态 */
    private static final Map<String, String> SUB_INFO_OP_STATUS = Map.of("submit", "B", "audit", "C");

    /** 待生效、生效中：当前数据从中取 */
    private static final Set<String> VALID_DATA_STATUS = Set.of("0", "1");

    /** 待生效、生效中、已失效：按日期查有效数据时从中取 */
    private static final Set<String> DATED_DATA_STATUS = Set.of("0", "1", "2");

    /** 生效日期最晚的在后；同一天时当前版本、id大的在后 */
    private static final Comparator<DynamicObject> BY_BSED = Comparator
            .comparingInt((DynamicObject row) -> SitDateUtil.toYearMonthDay(row.getDate("bsed")))
            .thenComparing(row -> row.getBoolean("iscurrentversion"))
            .thenComparingLong(row -> row.getLong("id"));

    private TaxFileInfoServiceFactory() {
    }

    /**
     * 档案或子表实体的信息服务
     *
     * @param entityNumber itc_taxfile 或子表实体
     */
    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        List<String> fields;
        if (TAX_FILE.equals(entityNumber)) {
            fields = TAX_FILE_FIELDS;
        } else {
            // 子表的全部字段：taxfile、bsed、bsled、datastatus、iscurrentversion 及其自身字段
            fields = new ArrayList<>(EntityMetadataCache.getDataEntityType(entityNumber).getProperties().keySet());
            fields.remove("id");
        }
        Map<String, String> mappings = new LinkedHashMap<>();
        fields.forEach(field -> mappings.put(field, field));
        return () -> mappings;
    }

    /**
     * 校验随档案传入的子表数据（操作参数 outerInfo），失败的档案记入上下文，其余的暂存在上下文中待保存；
     * 并把各档案的子表当前数据（暂存的取而代之）及档案人员在档案生效日期的个税人员信息按档案id放入上下文的附加信息。
     *
     * @param taxFiles boid -> 档案
     * @param context  操作上下文
     */
    public static void validateSubInfo(Map<Long, DynamicObject> taxFiles, TaxFileOpContext context) {
        Map<?, ?> outerInfo = parseOuterInfo(context.getOptionPara("outerInfo"), taxFiles.values(), context);
        for (DynamicObject file : taxFiles.values()) {
            context.remember(file);
            if (outerInfo == null) {
                continue;
            }
            // 以档案id为键，也接受boid
            Object fileInfo = outerInfo.get(String.valueOf(file.getLong("id")));
            if (fileInfo == null) {
                fileInfo = outerInfo.get(String.valueOf(boidOf(file)));
            }
            if (fileInfo != null) {
                Map<String, DynamicObject> rows = buildSubInfo(file, fileInfo, context);
                if (rows != null && !rows.isEmpty()) {
                    context.holdSubInfo(file.getLong("id"), rows);
                }
            }
        }

        Set<Long> boids = new LinkedHashSet<>();
        taxFiles.values().forEach(file -> boids.add(boidOf(file)));
        for (String entity : SUB_INFO_ENTITIES) {
            Map<Long, DynamicObject> currentRows = queryCurrentSubInfo(entity, boids);
            Map<Long, DynamicObject> info = new LinkedHashMap<>();
            for (DynamicObject file : taxFiles.values()) {
                long fileId = file.getLong("id");
                DynamicObject row = context.getHeldSubInfo(fileId).get(entity);
                if (row == null) {
                    row = currentRows.get(boidOf(file));
                }
                if (row != null) {
                    info.put(fileId, row);
                }
            }
            if (!info.isEmpty()) {
                context.addExtraInfo(entity, info);
            }
        }
        addIitPersons(taxFiles.values(), context);
    }

    /**
     * 对各档案（未失败的）的子表执行上下文中的操作：保存暂存的子表数据（关联档案boid，生效日期为空时取档案的生效日期，
     * 失效日期2999-12-31，数据状态“1”，当前版本；该档案此前的当前数据在新数据生效前一天失效，同一天生效时由新数据更正）；
     * 提交、审核时，子表当前数据中有单据状态的改为“B”、“C”。
     *
     * @param taxFiles 档案
     * @param context  操作上下文
     */
    public static void invokeSubInfoOp(DynamicObject[] taxFiles, TaxFileOpContext context) {
        // 档案保存时可能得到了新id
        context.reMappingFileId();
        int count = 0;
        Set<Long> boids = new LinkedHashSet<>();
        for (DynamicObject file : taxFiles) {
            long fileId = file.getLong("id");
            if (context.isFailed(fileId)) {
                continue;
            }
            boids.add(boidOf(file));
            for (Map.Entry<String, DynamicObject> entry : context.getHeldSubInfo(fileId).entrySet()) {
                storeSubInfo(entry.getKey(), entry.getValue(), boidOf(file), file.getDate("bsed"));
                count++;
            }
        }
        String status = SUB_INFO_OP_STATUS.get(context.getOpKey());
        int changed = 0;
        for (String entity : SUB_INFO_ENTITIES) {
            if (status == null || boids.isEmpty()
                    || !EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("status")) {
                continue;
            }
            DynamicObject[] rows = queryCurrentSubInfo(entity, boids).values().toArray(new DynamicObject[0]);
            for (DynamicObject row : rows) {
                row.set("status", status);
            }
            new HRBaseServiceHelper(entity).save(rows);
            changed += rows.length;
        }
        LOGGER.info("invokeSubInfoOp opKey={}, files={}, stored sub-info rows={}, status changed rows={}",
                context.getOpKey(), taxFiles.length, count, changed);
    }

    /**
     * 主机的历史模型保存一条（失效日期为空的）子表数据：与随档案传入的子表数据同一规则，档案为其 taxfile
     */
    public static void storeSubInfo(DynamicObject row) {
        storeSubInfo(row.getDataEntityType().getName(), row, row.getLong("taxfile.id"), row.getDate("taxfile.bsed"));
    }

    /**
     * 各档案在给定日期有效的关联实体数据
     *
     * @param fileIds       档案boid
     * @param fileDates     档案boid -> 日期；日期为空时取生效日期最晚的（数据状态为“0”、“1”、“2”的数据中）
     * @param entityNumber  发起查询的实体
     * @param relatedEntity 关联实体（子表）
     * @return 档案id -> 数据，没有的不含
     */
    public static Map<Long, DynamicObject> getRelatedInfo(Set<Long> fileIds, Map<Long, Date> fileDates,
                                                          String entityNumber, String relatedEntity) {
        Map<Long, DynamicObject> result = new HashMap<>();
        String fields = "id," + String.join(",", byEntityNumber(relatedEntity).propMappings().values());
        DynamicObject[] rows = new HRBaseServiceHelper(relatedEntity).query(fields, new QFilter[]{
                new QFilter("taxfile", "in", fileIds), new QFilter("datastatus", "in", DATED_DATA_STATUS)});
        for (Long fileId : fileIds) {
            Date date = fileDates.get(fileId);
            Arrays.stream(rows)
                    .filter(row -> row.getLong("taxfile.id") == fileId)
                    .filter(row -> date == null || SitDateUtil.isCover(date, row.getDate("bsed"), row.getDate("bsled")))
                    .max(BY_BSED)
                    .ifPresent(row -> result.put(fileId, row));
        }
        LOGGER.info("getRelatedInfo {} -> {}: {} of {} files", entityNumber, relatedEntity, result.size(), fileIds.size());
        return result;
    }

    /**
     * 删除档案：各档案boid的全部版本及其子表数据
     */
    public static BaseResult<?> deleteTaxFiles(List<DynamicObject> taxFiles) {
        return onAllVersions("deleteTaxFiles", taxFiles, fileIds -> {
            for (String entity : SUB_INFO_ENTITIES) {
                new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[]{new QFilter("taxfile", "in", fileIds)});
            }
            new HRBaseServiceHelper(TAX_FILE).deleteByFilter(new QFilter[]{new QFilter("id", "in", fileIds)});
        });
    }

    /**
     * 废弃档案：各档案boid的全部版本状态为“E”
     */
    public static BaseResult<?> abandonTaxFiles(List<DynamicObject> taxFiles) {
        return onAllVersions("abandonTaxFiles", taxFiles, fileIds -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(TAX_FILE);
            DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", fileIds)});
            for (DynamicObject row : rows) {
                row.set("status", "E");
            }
            helper.save(rows);
        });
    }

    /**
     * 对各档案boid的全部版本id执行操作；出错时结果为失败，信息为异常信息
     */
    private static BaseResult<?> onAllVersions(String action, List<DynamicObject> taxFiles, Consumer<Set<Long>> work) {
        try {
            Set<Long> fileIds = allVersionIds(taxFiles);
            work.accept(fileIds);
            LOGGER.info("{}: {} rows", action, fileIds.size());
            return new BaseResult<>(true, "");
        } catch (RuntimeException e) {
            LOGGER.error(e);
            return new BaseResult<>(false, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * 解析 outerInfo；不是JSON对象时所有档案失败
     */
    private static Map<?, ?> parseOuterInfo(String outerInfoText, Collection<DynamicObject> taxFiles, TaxFileOpContext context) {
        if (outerInfoText == null) {
            return null;
        }
        Object parsed;
        try {
            parsed = SerializationUtils.fromJsonString(outerInfoText, Map.class);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed instanceof Map) {
            return (Map<?, ?>) parsed;
        }
        String message = formatError();
        taxFiles.forEach(file -> context.taxFileFail(file.getLong("id"), message));
        return null;
    }

    /**
     * 由一份档案的子表信息（实体 -> 字段值）生成子表数据；实体不是子表、字段未声明或值有误时档案失败，返回null
     */
    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> buildSubInfo(DynamicObject file, Object fileInfo, TaxFileOpContext context) {
        long fileId = file.getLong("id");
        if (!(fileInfo instanceof Map)) {
            context.taxFileFail(fileId, formatError());
            return null;
        }
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) fileInfo).entrySet()) {
            String entity = String.valueOf(entry.getKey());
            if (!SUB_INFO_ENTITIES.contains(entity)) {
                context.taxFileFail(fileId, ResManager.loadKDString("{0}不是个税档案的子表。", "TaxFileInfoServiceFactory_1", PROJECT, entity));
                return null;
            }
            if (!(entry.getValue() instanceof Map)) {
                context.taxFileFail(fileId, formatError());
                return null;
            }
            DynamicObject row;
            try {
                row = Database.fromJson(entity, (Map<String, Object>) entry.getValue(), null);
            } catch (RuntimeException e) {
                context.taxFileFail(fileId, ResManager.loadKDString("子表{0}的数据有误：{1}", "TaxFileInfoServiceFactory_3", PROJECT, entity, e.getMessage()));
                return null;
            }
            // id 与 taxfile 由保存时给出
            row.set("id", 0L);
            rows.put(entity, row);
        }
        return rows;
    }

    private static String formatError() {
        return ResManager.loadKDString("随档案传入的子表信息格式错误。", "TaxFileInfoServiceFactory_0", PROJECT);
    }

    /**
     * 保存一条子表数据，并让该档案此前的当前数据失效
     */
    private static void storeSubInfo(String entity, DynamicObject row, long boid, Date fileBsed) {
        row.set("taxfile", boid);
        Date bsed = row.getDate("bsed") != null ? row.getDate("bsed") : fileBsed;
        row.set("bsed", bsed);
        // 当前版本的失效日期
        row.set("bsled", maxDate());
        row.set("datastatus", "1");
        row.set("iscurrentversion", true);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject prior = queryCurrentSubInfo(entity, Set.of(boid)).get(boid);
        // 已存储的当前数据自身：直接更正
        if (prior != null && prior.getLong("id") != row.getLong("id")) {
            int priorDay = SitDateUtil.toYearMonthDay(prior.getDate("bsed"));
            int newDay = SitDateUtil.toYearMonthDay(bsed);
            if (priorDay < newDay) {
                // 此前的当前数据在新数据生效前一天失效
                prior.set("bsled", addDays(bsed, -1));
                prior.set("iscurrentversion", false);
                helper.save(new DynamicObject[]{prior});
            } else if (priorDay == newDay) {
                // 同一天生效：新数据更正此前的数据
                row.set("id", prior.getLong("id"));
            } else {
                // 此前的数据生效更晚：新数据作为其之前的历史版本
                row.set("bsled", addDays(prior.getDate("bsed"), -1));
                row.set("iscurrentversion", false);
            }
        }
        helper.save(new DynamicObject[]{row});
    }

    /**
     * 各档案（按boid）的子表当前数据
     *
     * @return boid -> 数据
     */
    private static Map<Long, DynamicObject> queryCurrentSubInfo(String entity, Set<Long> boids) {
        Map<Long, DynamicObject> result = new HashMap<>();
        String fields = "id," + String.join(",", byEntityNumber(entity).propMappings().values());
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query(fields, new QFilter[]{
                new QFilter("taxfile", "in", boids), new QFilter("datastatus", "in", VALID_DATA_STATUS)});
        for (DynamicObject row : rows) {
            result.merge(row.getLong("taxfile.id"), row, (a, b) -> BY_BSED.compare(a, b) >= 0 ? a : b);
        }
        return result;
    }

    /**
     * 档案人员在档案生效日期有效的个税人员信息（已有的不替换），由个税人员服务查询
     */
    @SuppressWarnings("unchecked")
    private static void addIitPersons(Collection<DynamicObject> taxFiles, TaxFileOpContext context) {
        Map<Long, DynamicObject> known = context.getInfo(IIT_PERSON);
        Map<Long, Map<String, Object>> request = new HashMap<>();
        for (DynamicObject file : taxFiles) {
            long fileId = file.getLong("id");
            if (known != null && known.containsKey(fileId)) {
                continue;
            }
            Map<String, Object> personAndDate = new HashMap<>();
            personAndDate.put("personId", file.getLong("person.id"));
            personAndDate.put("dateRange", new DateRange(file.getDate("bsed"), file.getDate("bsed")));
            request.put(fileId, personAndDate);
        }
        Map<Long, DynamicObject> persons = (Map<Long, DynamicObject>) SITMServiceUtils.invokeSITService("iit",
                "IitPersonService", "findByIdsAndDateRanges", new Object[]{request, null});
        if (!persons.isEmpty()) {
            context.addExtraInfo(IIT_PERSON, persons);
        }
    }

    /**
     * 各档案boid的全部版本id（含boid本身及档案自身id）
     */
    private static Set<Long> allVersionIds(List<DynamicObject> taxFiles) {
        Set<Long> ids = new LinkedHashSet<>();
        Set<Long> boids = new LinkedHashSet<>();
        for (DynamicObject file : taxFiles) {
            boids.add(boidOf(file));
            ids.add(file.getLong("id"));
        }
        ids.addAll(boids);
        DynamicObject[] versions = new HRBaseServiceHelper(TAX_FILE).query("id,boid",
                new QFilter[]{new QFilter("boid", "in", boids)});
        for (DynamicObject version : versions) {
            ids.add(version.getLong("id"));
        }
        return ids;
    }

    /**
     * 档案的boid，为0时取id
     */
    private static long boidOf(DynamicObject file) {
        long boid = file.getLong("boid");
        return boid != 0L ? boid : file.getLong("id");
    }

    private static Date maxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}

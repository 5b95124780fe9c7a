/*
 * Static helpers around tax files and the persons behind them. Certificate apply and release both
 * go through personCert, which resolves the files' person index ids and calls the certificate
 * service for the China app. validatePersonMustInput builds a localized message naming empty
 * person fields, and the lookup methods query persons and employment relations by number.
 * gatherExtraInfo loads certificates, non-time-series properties and relations for all files'
 * persons in three batch queries, writes the first of each and the latest primary relation onto
 * every file, and reports files whose person has none of the three.
 */
package kd.sit.itc.business.taxfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税档案业务服务：计税证书、人员信息及任职信息
 */
public class TaxFileServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxFileServiceHelper.class);

    /**
     * 中国
     */

    /**
     * 省级行政区划的级次
     */
    private static final int PROVINCE_LEVEL = 1;

    /**
     * Used both as the entity queried for person index ids and as the business-object key passed
     * to the certificate service.
     */
    private static final String TAX_FILE = "itc_taxfile";

    private TaxFileServiceHelper() {
    }

    /**
     * 为档案的人员申请计税证书
     *
     * @param taxFileIds 档案id
     */
    public static void applyPersonCert(List<Long> taxFileIds) {
        personCert(taxFileIds, true);
    }

    /**
     * 释放档案人员的计税证书
     *
     * @param taxFileIds 档案id
     */
    public static void releasePersonCert(List<Long> taxFileIds) {
        personCert(taxFileIds, false);
    }

    /**
     * 校验个税人员的必填信息
     *
     * @param iitPerson 个税人员
     * @param actionWay 操作方式（仅记录日志）
     * @return 全部已填写时为空串，否则为列出未填写字段的提示
     */
    public static String validatePersonMustInput(DynamicObject iitPerson, String actionWay) {
        // Insertion order is kept, so the message lists missing fields in the fixed order name,
        // credential type, number, nationality, gender, birthday.
        Map<String, String> mustInputFields = new LinkedHashMap<>();
        mustInputFields.put("name", ResManager.loadKDString("姓名", "TaxFileServiceHelper_1", "sit-itc-business"));
        mustInputFields.put("credentialstype", ResManager.loadKDString("证件类型", "TaxFileServiceHelper_2", "sit-itc-business"));
        mustInputFields.put("credentialsnum", ResManager.loadKDString("证件号码", "TaxFileServiceHelper_3", "sit-itc-business"));
        mustInputFields.put("nationality", ResManager.loadKDString("国籍（地区）", "TaxFileServiceHelper_4", "sit-itc-business"));
        mustInputFields.put("gender", ResManager.loadKDString("性别", "TaxFileServiceHelper_5", "sit-itc-business"));
        mustInputFields.put("birthday", ResManager.loadKDString("出生日期", "TaxFileServiceHelper_6", "sit-itc-business"));

        List<String> emptyFields = new ArrayList<>(mustInputFields.size());
        for (Map.Entry<String, String> entry : mustInputFields.entrySet()) {
            Object value = iitPerson.get(entry.getKey());
            // Whitespace-only strings count as empty; non-string values count only when null.
            // Example: name "  " and birthday null produce a message naming 姓名、出生日期.
            if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
                emptyFields.add(entry.getValue());
            }
        }
        if (emptyFields.isEmpty()) {
            return "";
        }
        // Only the incomplete case is logged; actionWay affects nothing but this log line.
        LOGGER.info("validatePersonMustInput actionWay={}, empty fields={}", actionWay, emptyFields);
        return ResManager.loadKDString("人员信息不完整，请维护：{0}。", "TaxFileServiceHelper_0", "sit-itc-business",
                String.join("、", emptyFields));
    }

    /**
     * 按工号获取人员id
     *
     * @param numbers 工号
     * @return 工号 -> 人员id；找不到人员的工号不在结果中
     */
    public static Map<String, Long> getPersonIdOrPIDsByNumber(Set<String> numbers) {
        Map<String, Long> result = new HashMap<>();
        DynamicObject[] persons = new HRBaseServiceHelper("hrpi_person").query("id,number",
                new QFilter[]{new QFilter("number", "in", numbers)});
        for (DynamicObject person : persons) {
            // If two persons share a number, the later row read overwrites the earlier, leaving
            // one id per number.
            result.put(person.getString("number"), person.getLong("id"));
        }
        return result;
    }

    /**
     * 按工号获取人员的任职经历（含人员信息）
     *
     * @param numbers 工号
     * @return 工号 -> 该人员的任职经历；没有任职经历的工号不在结果中
     */
    public static Map<String, List<DynamicObject>> getEmpposorgrelByPersonNumber(Set<String> numbers) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        DynamicObject[] relations = new HRBaseServiceHelper("hrpi_empposorgrel").query(
                "id,person,person.name,person.number,isprimary,startdate,enddate,businessstatus",
                new QFilter[]{new QFilter("person.number", "in", numbers)});
        for (DynamicObject relation : relations) {
            // Relations are grouped by the person's number; within a list they keep the query's
            // order, which is not sorted.
            result.computeIfAbsent(relation.getString("person.number"), key -> new ArrayList<>()).add(relation);
        }
        return result;
    }

    /**
     * 取主任职中开始日期最晚的一条
     *
     * @param relations 任职经历
     * @return 主任职；没有主任职时为null
     */
    public static DynamicObject getLastEmpPosorgrel(List<DynamicObject> relations) {
        if (relations == null) {
            return null;
        }
        DynamicObject last = null;
        for (DynamicObject relation : relations) {
            // Secondary relations never qualify, so a list holding only secondary relations yields
            // null.
            if (!relation.getBoolean("isprimary")) {
                continue;
            }
            // A primary relation without a start date wins only when no other one has a date.
            if (last == null || isAfter(relation.getDate("startdate"), last.getDate("startdate"))) {
                // Example: primary starts 2020-01-01, 2022-05-01 and null pick 2022-05-01; on
                // equal dates the earlier entry in the list stays, because isAfter needs a
                // strictly later date.
                last = relation;
            }
        }
        return last;
    }

    /**
     * 采集档案人员的证件、非时序属性及主任职信息，填入档案的 percre、pernontsprop、empposorgrel
     *
     * @param files   档案
     * @param context 操作上下文：已失败的档案跳过，新失败的档案记入其中
     * @return 人员三者皆无的档案作为失败项
     */
    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> files, TaxFileOpContext context) {
        BatchResult<DynamicObject> result = new BatchResult<>();
        // Persons shared by several files are queried once; files without a person (id 0) are kept
        // out of the queries.
        Set<Long> personIds = new LinkedHashSet<>(files.size());
        for (DynamicObject file : files) {
            long personId = file.getLong("person.id");
            if (personId != 0) {
                personIds.add(personId);
            }
        }
        // Three queries, each grouping rows by person id, so the per-file loop below does only map
        // lookups.
        Map<Long, List<DynamicObject>> perCres = queryByPerson("hrpi_percre", personIds);
        Map<Long, List<DynamicObject>> perNonTsProps = queryByPerson("hrpi_pernontsprop", personIds);
        Map<Long, List<DynamicObject>> empPosOrgRels = queryByPerson("hrpi_empposorgrel", personIds);

        String msg = ResManager.loadKDString("人员没有证件、国籍及任职信息，请检查人员信息。", "TaxFileServiceHelper_7", "sit-itc-business");
        for (DynamicObject file : files) {
            long personId = file.getLong("person.id");
            // Only the first row of each kind is used; with several certificates, which one is
            // first depends on query order.
            DynamicObject perCre = first(perCres.get(personId));
            DynamicObject perNonTsProp = first(perNonTsProps.get(personId));
            List<DynamicObject> relations = empPosOrgRels.get(personId);
            // A file without a person also lands here, since person id 0 was never queried and all
            // three lookups miss.
            if (perCre == null && perNonTsProp == null && (relations == null || relations.isEmpty())) {
                // Files that already failed in this operation get no further message.
                if (!context.isFailed(file.getLong("id"))) {
                    result.addFail(file, msg);
                    context.taxFileFail(file.getLong("id"), msg);
                }
                // A failing file keeps whatever percre, pernontsprop and empposorgrel it already
                // had, because the assignments below are skipped.
                continue;
            }
            // Null is written when a kind is missing, e.g. a person with relations but no
            // certificate gets percre null.
            file.set("percre", perCre);
            file.set("pernontsprop", perNonTsProp);
            file.set("empposorgrel", getLastEmpPosorgrel(relations));
        }
        return result;
    }

    /**
     * 行政区划字段（regpermres、habitres、address）的省份应有的级次
     *
     * @param field 字段
     * @return 级次：1
     */
    public static int getLevelByField(String field) {
        // All three address fields hold a province.
        return PROVINCE_LEVEL;
    }

    /**
     * 行政区划是否属于中国
     *
     * @param field     字段
     * @param countryId 行政区划所属国家id
     * @return 国家为中国时为true
     */
    public static boolean validateIsBelongToChina(String field, long countryId) {
        // The field argument plays no part; only the country id decides.
        return countryId == TaxFileConstants.CHINA_ID;
    }

    /**
     * 档案人员的 personindexid，去重，忽略为0的
     */
    private static List<Long> getPersonIndexIds(List<Long> taxFileIds) {
        // Ids with no matching file contribute nothing to the result.
        DynamicObject[] files = new HRBaseServiceHelper(TAX_FILE).query("id,person.personindexid",
                new QFilter[]{new QFilter("id", "in", taxFileIds)});
        Set<Long> personIds = new LinkedHashSet<>(files.length);
        for (DynamicObject file : files) {
            long personIndexId = file.getLong("person.personindexid");
            // Files with no person index read as 0 and are skipped; duplicates collapse, so each
            // person is sent to the certificate service once.
            if (personIndexId != 0) {
                personIds.add(personIndexId);
            }
        }
        return new ArrayList<>(personIds);
    }

    /**
     * 为档案的人员申请或释放计税证书；证书服务拒绝时只记录日志，不绕过
     */
    private static void personCert(List<Long> taxFileIds, boolean apply) {
        List<Long> personIds = getPersonIndexIds(taxFileIds);
        // With no persons the method returns before the app lookup or any certificate call.
        if (personIds.isEmpty()) {
            return;
        }
        // The app is the one registered for China, whatever region the files belong to.
        String appId = SITCertCommonHelper.queryAppInfoByCountryId(TaxFileConstants.CHINA_ID).getString("app.id");
        // The service result is only logged; an unsuccessful result does not throw, so callers get
        // no signal from this method.
        Map<String, Object> result = apply ? SITCertCommonHelper.applyCert(appId, TAX_FILE, personIds)
                : SITCertCommonHelper.releaseCert(appId, TAX_FILE, personIds);
        LOGGER.info("[cert] {} persons {}: success={}, {}", apply ? "apply" : "release", personIds,
                result.get("success"), result.get("message"));
    }

    /**
     * Groups rows of any entity that has a person field by person id; persons with no rows get no
     * key.
     */
    private static Map<Long, List<DynamicObject>> queryByPerson(String entity, Set<Long> personIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query("id,person",
                new QFilter[]{new QFilter("person.id", "in", personIds)});
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getLong("person.id"), key -> new ArrayList<>()).add(row);
        }
        return result;
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        // A null or empty list gives null, which gatherExtraInfo treats as absent.
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A strictly-later test: a null date never wins, a dated value always beats a null other, and
     * two nulls give false.
     */
    private static boolean isAfter(Date date, Date other) {
        if (date == null) {
            return false;
        }
        return other == null || date.after(other);
    }
}

/*
 * Checks tax files saved with tax calculation stopped (taxstatus "0") that no earlier validator
 * has failed. It runs three stages in order: stored file versions, then employment records, then
 * tax raw-data records from tax tasks that cover the stop date. All stages share one map keyed by
 * business object id. A failing entity gets a fatal error and is recorded as failed in the shared
 * TaxFileOpContext; the first two stages also drop it from the map so later stages skip it.
 * Operation options can override every entity's effective date and can skip the last stage.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITInteDateTimeUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("checkstyle:HiddenField")
public class TaxFileSaveQuitTaxValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveQuitTaxValidator.class);
    /**
     * Times each validate run under the "taxfile import" tag.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * Shared with other validators of the same operation: isFailed reads failures they recorded,
     * and taxFileFail adds failures found here.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveQuitTaxValidator(final TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        // start and end bracket dealData; if dealData throws, end is never logged.
        effectLogger.start("TaxFileSaveQuitTaxValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveQuitTaxValidator validate");
    }

    private void dealData() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        OperateOption option = this.getOption();
        // 选项中传入生效日期时，覆盖所有数据的生效日期和计税状态
        final String bsed = option.getVariableValue("bsed", null);
        if (bsed != null){
            // The override applies to every entity, including ones already failed elsewhere.
            // Setting taxstatus to "0" puts them all in scope, and the isFailed check below still
            // drops earlier failures.
            final Date bsedDate = DateUtils.parseDate(bsed);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                dataEntity.setValue("bsed",bsedDate);
                dataEntity.setValue("bsled",null);
                dataEntity.setValue("taxstatus","0");
            }
        }

        // 1.只处理计税状态为0且未失败的档案
        Map<Long, ExtendedDataEntity> taxFileMap = Stream.of(dataEntities)
                // 筛选出计税状态为0且未失败的数据
                .filter(e -> "0".equals(e.getDataEntity().getString("taxstatus"))
                        && !taxFileOpContext.isFailed(e.getDataEntity().getLong("id")))
                // 转换成map
                .collect(Collectors.toMap(
                        m -> 0L == m.getDataEntity().getLong("boid") ?
                                m.getDataEntity().getLong("id") : m.getDataEntity().getLong("boid"),
                        m -> m));
        // Keys are boid, or id when boid is 0, so the later queries on taxfile.boid match by
        // business object. Collectors.toMap throws IllegalStateException if two entities produce
        // the same key. Returning on an empty map here and after each stage avoids queries with an
        // empty key set.
        if (CollectionUtils.isEmpty(taxFileMap)) {
            return;
        }

        // 2.档案校验
        this.validateTaxFile(taxFileMap);
        if (CollectionUtils.isEmpty(taxFileMap)) {
            return;
        }

        // 3.任职受雇信息校验
        this.validateEmployment(taxFileMap);
        if (CollectionUtils.isEmpty(taxFileMap)) {
            return;
        }

        // 4.最后校验个税源数据记录，可通过选项跳过
        final String skipValidateTaxRecord = getOption().getVariableValue("skipValidateTaxRecord", "0");
        // Only the value "1" skips the check; an absent option defaults to "0", so the check runs.
        if (!"1".equals(skipValidateTaxRecord)) {
            this.validateTaxRecord(taxFileMap);
        }
    }

    /**
     * Rejects a file if any stored record is a current version whose status is not "C". Otherwise
     * it rejects a file whose stop date does not fall in a later period than its first stored
     * version. With no stored records, the file is rejected only when the source option is
     * "SYNAPI"; from any other source it passes this stage.
     */
    private void validateTaxFile(Map<Long, ExtendedDataEntity> taxFileMap) {
        // 1.根据档案boid获取已存在在数据库中的档案信息
        Map<Long, List<DynamicObject>> allFileMap = SitCommonServiceHelper.getTaxFileEffectRecords(taxFileMap.keySet());
        OperateOption option = this.getOption();
        String src = option.getVariableValue("src", "");
        // The label lets the inner loop move on to the next file after a status failure, so the
        // date check is not run and the file is not failed twice.
        fileLoop:
        for (final Iterator<Map.Entry<Long, ExtendedDataEntity>> iterator = taxFileMap.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Long, ExtendedDataEntity> entry = iterator.next();
            final ExtendedDataEntity file = entry.getValue();
            final DynamicObject taxFile = file.getDataEntity();
            final long taxfileId = taxFile.getLong("id");
            // 2.如果数据库存在该档案的数据，对所有版本的数据进行判断
            Date firstEffectiveDate = null;
            // Looked up by the map key, the same boid-or-id value passed to the helper.
            List<DynamicObject> taxFileList = allFileMap.get(entry.getKey());
            if (!CollectionUtils.isEmpty(taxFileList)) {
                for (DynamicObject entity : taxFileList) {
                    if (firstEffectiveDate == null) {
                        // The first record in the list returned by the helper supplies the
                        // first-version date.
                        firstEffectiveDate = entity.getDate("bsed");
                    }
                    if (entity.getBoolean("iscurrentversion") && !"C".equals(entity.getString("status"))) {
                        // 2.2.如果当前版本的档案状态不等于“已审批”
                        //不合法的情况
                        String msg = ResManager.loadKDString("档案状态为暂存或已提交或已废弃，不允许停止算税。", "TaxFileSaveQuitTaxValidator_0", "sit-itc-opplugin");
                        addFatalErrorMessage(file, msg);
                        // Removing through the iterator keeps the map consistent while it is being
                        // walked, and the file is excluded from the employment and raw-data
                        // stages.
                        iterator.remove();
                        //失败的记录
                        taxFileOpContext.taxFileFail(taxfileId, msg);
                        continue fileLoop;
                    }
                }
                int newBsedDate = SitDateUtil.toYearMonth(taxFile.getDate("bsed"));
                int firstBsedDate = SitDateUtil.toYearMonth(firstEffectiveDate);
                // Equal values fail too, so a stop date in the same period as the first version is
                // rejected and only a strictly later period passes.
                if (newBsedDate <= firstBsedDate) {
                    // 2.3.判断档案当前版本的生效日期所在年月是否晚于档案第一个版本的生效日期
                    String msg = MessageFormat.format(ResManager.loadKDString("停止算税生效日期所在年月须晚于档案第一个版本生效日期所在年月{0}。",
                            "TaxFileSaveQuitTaxValidator_1", "sit-itc-opplugin"), DateUtils.formatDate(firstEffectiveDate, "yyyyMM"));
                    addFatalErrorMessage(file, msg);
                    iterator.remove();
                    //失败的记录
                    taxFileOpContext.taxFileFail(taxfileId, msg);
                }
            }
            // 3 如果数据库中没有对应档案的信息且来源为SYNAPI 增加档案时候 不允许停止算税
            else if (StringUtils.equals(src, "SYNAPI")) {
                // Reached only when the helper returned no records for this key.
                final String tip = ResManager.loadKDString("新增档案的时候，不允许停止算税。", "TaxFileSaveQuitTaxValidator_5", "sit-itc-opplugin");
                addFatalErrorMessage(file, tip);
                iterator.remove();
                //失败的记录
                taxFileOpContext.taxFileFail(taxfileId, tip);
            }
        }
    }

    /**
     * Loads employment records whose datastatus is "0", "1" or "2" and groups them by the tax
     * file's boid. Keys with no records are absent from the map, not mapped to empty lists.
     */
    private Map<Long, List<DynamicObject>> getEmployMap(Set<Long> taxfileIdSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_employment");
        QFilter filter = new QFilter("taxfile.boid", "in", taxfileIdSet);
        filter.and("datastatus", "in", new String[]{"0", "1", "2"});
        final DynamicObject[] employArr = serviceHelper.query("taxfile.boid," +
                "bsed," +
                "bsled," +
                "quitdate," +
                "emptype," +
                "datastatus", new QFilter[]{filter});
        Map<Long, List<DynamicObject>> employMap = Maps.newHashMapWithExpectedSize(taxfileIdSet.size());
        for (DynamicObject data : employArr) {
            long taxfileId = data.getLong("taxfile.boid");
            employMap.computeIfAbsent(taxfileId, k -> new ArrayList<>()).add(data);
        }
        return employMap;
    }

    /**
     * For each file, finds the quit date and employment type that apply on the stop date. The stop
     * date may not be earlier than that quit date. If no quit date is found, the file passes only
     * when the chosen employment type is EMP_TYPE_1050.
     */
    private void validateEmployment(Map<Long, ExtendedDataEntity> taxFileMap) {
        Map<Long, List<DynamicObject>> employMap = this.getEmployMap(taxFileMap.keySet());
        for (final Iterator<Map.Entry<Long, ExtendedDataEntity>> iterator = taxFileMap.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Long, ExtendedDataEntity> entry = iterator.next();
            final ExtendedDataEntity file = entry.getValue();
            final DynamicObject taxFile = file.getDataEntity();
            final long taxfileId = taxFile.getLong("id");
            final Date bsedDate = taxFile.getDate("bsed");
            List<DynamicObject> employList = employMap.get(entry.getKey());
            // One message serves both the "no employment records" case and the "no quit date"
            // case.
            final String noDismissionDate = ResManager.loadKDString("请先维护任职受雇从业信息中的离职日期。",
                    "TaxFileSaveQuitTaxValidator_2", "sit-itc-opplugin");
            if (CollectionUtils.isEmpty(employList)) {
                addFatalErrorMessage(file, noDismissionDate);
                iterator.remove();
                //失败的记录
                taxFileOpContext.taxFileFail(taxfileId, noDismissionDate);
                continue;
            }
            Date quitDate = null;
            long quitEmpType = 0;
            // 覆盖档案生效日期的任职记录优先（权重9），多条时取最早的离职日期及其类型；否则取其他记录的任职受雇从业类型（权重5）
            int weight = 0;
            // Example: covering records A (quit 2023-06-30) and B (quit 2023-05-31) give quitDate
            // 2023-05-31 with B's type, in either order. A non-covering record seen first sets the
            // type with weight 5. Any covering record then replaces it. A second non-covering
            // record changes nothing.
            for (DynamicObject employ : employList) {
                Date bsed = employ.getDate("bsed");
                Date bsled = employ.getDate("bsled");
                // A record covers the stop date when its bsed ≤ stop date ≤ bsled; both ends are
                // inclusive.
                if (!bsed.after(bsedDate) && !bsedDate.after(bsled)) {
                    // The first covering record is always taken, even with a null quit date. A
                    // later covering record replaces it only if it has a quit date earlier than
                    // the current one, or if the current one is null.
                    if (weight < 9 || (null != employ.getDate("quitdate") && (quitDate == null || quitDate.after(employ.getDate("quitdate"))))) {
                        if (quitDate == null) {
                            quitDate = employ.getDate("quitdate");
                        } else if (null != employ.getDate("quitdate") && quitDate.after(employ.getDate("quitdate"))) {
                            quitDate = employ.getDate("quitdate");
                        }
                        quitEmpType = employ.getLong("emptype.id");
                        weight = 9;
                    }
                } else if (quitEmpType == 0 && weight < 5) {
                    quitEmpType = employ.getLong("emptype.id");
                    weight = 5;
                }
            }
            if (quitDate != null) {
                // The comparison is strict, so a stop date equal to the quit date passes. A quit
                // date of 2023-05-31 rejects a stop date of 2023-05-30.
                if (bsedDate.before(quitDate)) {
                    final String message = ResManager.loadKDString("停止算税的生效日期不能早于任职受雇从业信息的离职日期{0}。",
                            "TaxFileSaveQuitTaxValidator_3", "sit-itc-opplugin");
                    final String quitDateMessage = MessageFormat.format(message, SITInteDateTimeUtil.formatDate("itc_employment", "quitdate", quitDate));
                    addFatalErrorMessage(file, quitDateMessage);
                    iterator.remove();
                    //失败的记录
                    taxFileOpContext.taxFileFail(taxfileId, quitDateMessage);
                }
            } else if (quitEmpType != EmpTypeEnum.EMP_TYPE_1050.getId()) {
                addFatalErrorMessage(file, noDismissionDate);
                iterator.remove();
                //失败的记录
                taxFileOpContext.taxFileFail(taxfileId, noDismissionDate);
            }
        }
    }

    /**
     * The last stage. It collects tax tasks overlapping the range of stop dates, then raw-data
     * records (status not "E") for these files in those tasks and their periods. A file fails if
     * any record's yearmonth equals its stop date's period. Failed files are not removed from the
     * map because no stage follows.
     */
    private void validateTaxRecord(Map<Long, ExtendedDataEntity> taxFileMap) {
        // Sentinels for the min/max scan. If no file has a bsed, the range stays inverted, and the
        // query asks for tasks starting by 1900-01-01 and ending no earlier than 2999-12-31.
        Date bsedMin = DateUtils.parseDate("2999-12-31");
        Date bsedMax = DateUtils.parseDate("1900-01-01");
        for (Map.Entry<Long, ExtendedDataEntity> entry : taxFileMap.entrySet()) {
            final DynamicObject taxFile = entry.getValue().getDataEntity();
            final Date bsed = taxFile.getDate("bsed");
            if (bsed != null) {
                if (bsed.before(bsedMin)) {
                    bsedMin = bsed;
                }
                if (bsed.after(bsedMax)) {
                    bsedMax = bsed;
                }
            }
        }
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtask");
        // Overlap test. For stop dates 2023-03-15 and 2023-07-01, tasks with taxstartdate ≤
        // 2023-07-01 and taxenddate ≥ 2023-03-15 match.
        QFilter filter = new QFilter("taxstartdate", "<=", bsedMax);
        filter.and("taxenddate", ">=", bsedMin);
        final DynamicObject[] taxTaskArr = serviceHelper.query("id,taxperiod,taxstartdate,taxenddate", new QFilter[]{filter});
        if (taxTaskArr == null || taxTaskArr.length == 0) {
            return;
        }
        Set<Long> taxTaskIdSet = Sets.newHashSetWithExpectedSize(taxTaskArr.length);
        Set<Integer> yearmonthSet = Sets.newHashSetWithExpectedSize(taxTaskArr.length);
        for (DynamicObject taxTask : taxTaskArr) {
            taxTaskIdSet.add(taxTask.getLong("id"));
            // The periods of the matching tasks narrow the raw-data query to those year-months.
            yearmonthSet.add(SitDateUtil.toYearMonth(taxTask.getDate("taxperiod.perioddate")));
        }
        final HRBaseServiceHelper rawDataHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
        QFilter rawDataFilter = new QFilter("taxtask.id", "in", taxTaskIdSet);
        rawDataFilter.and("yearmonth", "in", yearmonthSet);
        rawDataFilter.and("taxfile.boid", "in", taxFileMap.keySet());
        rawDataFilter.and("status", "!=", "E");
        final DynamicObject[] taxRawdataArr = rawDataHelper.query("id,taxtask,yearmonth,taxfile", new QFilter[]{rawDataFilter});
        if (taxRawdataArr == null || taxRawdataArr.length == 0) {
            return;
        }
        Map<Long, List<DynamicObject>> rawDataInfoMap = Maps.newHashMapWithExpectedSize(taxFileMap.size());
        for (DynamicObject rawData : taxRawdataArr) {
            long taxfileId = rawData.getLong("taxfile.boid");
            // Grouped by the tax file's boid to match the keys of taxFileMap.
            rawDataInfoMap.computeIfAbsent(taxfileId, k -> new ArrayList<>()).add(rawData);
        }
        for (Map.Entry<Long, ExtendedDataEntity> entry : taxFileMap.entrySet()) {
            final ExtendedDataEntity file = entry.getValue();
            final DynamicObject taxFile = file.getDataEntity();
            final long taxfileId = taxFile.getLong("id");
            int bsedYearmonth = SitDateUtil.toYearMonth(taxFile.getDate("bsed"));
            List<DynamicObject> taxRawdataList = rawDataInfoMap.get(entry.getKey());
            if (!CollectionUtils.isEmpty(taxRawdataList)) {
                for (DynamicObject rawData : taxRawdataList) {
                    int yearmonth = rawData.getInt("yearmonth");
                    if (bsedYearmonth == yearmonth) {
                        final String message = ResManager.loadKDString("保存失败，停止算税生效日期所在的个税期间存在个税源数据记录。",
                                "TaxFileSaveQuitTaxValidator_4", "sit-itc-opplugin");
                        addFatalErrorMessage(file, message);
                        //失败的记录
                        taxFileOpContext.taxFileFail(taxfileId, message);
                        // One match is enough, so each file gets at most one message here.
                        break;
                    }
                }
            }
        }
    }

}

/*
 * Checks tax-file employment records before they are saved, in three stages. Each stage removes
 * failing records from a working list, so later stages only see records that passed. Field rules
 * on type and dates run first. Then the records are checked against the tax file's effect records
 * for stop-tax periods and the earliest effective date. Last comes a lookup of saved employment
 * records per tax file. Each record's bsled is cleared before any check, and the whole pass is
 * skipped when the operation option "action" is "2".
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.util.SITInteDateTimeUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang3.StringUtils;

public class EmploymentSaveValidator extends AbstractValidator {
    protected static final Log logger = LogFactory.getLog(EmploymentSaveValidator.class);
    /**
     * Brackets each validate run with start and end markers under the "taxfile import" label.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), logger);

    public void validate() {
        this.effectLogger.start("EmploymentSaveValidator validate");
        this.dealData();
        this.effectLogger.end("EmploymentSaveValidator validate");
    }

    private void dealData() {
        // The "action" value "2" ends validation before any check and before bsled is cleared.
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            return;
        }
        // A mutable list copy of the entity array, so the stage methods can drop failed records
        // through iterators without touching the array itself.
        List<ExtendedDataEntity> entityList = Arrays.stream(this.getDataEntities()).collect(Collectors.toList());
        List<Long> employmentIds = entityList.stream().map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toList());
        logger.info("EmploymentSaveValidator current employmentIds: {}", employmentIds);
        // 先清空生效结束日期
        for (ExtendedDataEntity dataEntity : entityList) {
            DynamicObject employObject = dataEntity.getDataEntity();
            // Cleared on every record before any check, so the overlap test in validateAboutFile
            // normally treats each record's range as open-ended.
            employObject.set("bsled", null);
        }
        //普通字段校验
        this.validateNormalField(entityList);
        // Each stage may shrink the list; an empty list means no record is left to check.
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        //档案相关校验
        this.validateAboutFile(entityList);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        //任职受雇相关校验
        this.validateAboutEmploy(entityList);
    }

    /**
     * @Description 普通字段校验
     */

    private void validateNormalField(List<ExtendedDataEntity> entityList) {
        // Every failed check removes the record and moves on to the next one, so a record gets at
        // most one message from this stage.
        Iterator<ExtendedDataEntity> employIterator = entityList.iterator();
        while (employIterator.hasNext()) {
            ExtendedDataEntity dataEntity = employIterator.next();
            DynamicObject employObject = dataEntity.getDataEntity();
            long empTypeId = employObject.getLong("emptype.id");
            Date empDate = employObject.getDate("empdate");
            Date quitDate = employObject.getDate("quitdate");
            Date employBsed = employObject.getDate("bsed");
            // (2) 任职受雇从业类型非"其他"时，任职受雇日期必填；任职受雇从业类型为"其他"时，任职受雇日期可为空
            if (empTypeId != 0L && empDate == null && empTypeId != EmpTypeEnum.EMP_TYPE_1050.getId()) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写任职受雇日期。", "EmploymentSaveValidator_0", "sit-itc-opplugin"));
                // 这条数据错误后，直接把他从列表移除
                employIterator.remove();
                continue;
            }
            //校验任职受雇从业情形是否满足可填项

            String empSituation = employObject.getString("empsituation");
            // Situation may be filled only for types 1010, 1020 or 1030 with an empdate on or
            // after TaxFileConstants.START_EMPDATE. For example, a type-1010 record with no
            // empdate, or one dated before that constant, fails.
            if (!HRStringUtils.isEmpty(empSituation) && ((empTypeId != EmpTypeEnum.EMP_TYPE_1010.getId() && empTypeId != EmpTypeEnum.EMP_TYPE_1020.getId() && empTypeId != EmpTypeEnum.EMP_TYPE_1030.getId()) || (empDate == null || empDate.before(TaxFileConstants.START_EMPDATE)))) {
                this.addMessage(dataEntity, ResManager.loadKDString("只有当任职受雇从业类型为“雇员”、“保险营销员”、“证券经纪人”，且任职受雇从业日期大于等于2020年7月时可填写入职年度就业情形。", "EmploymentSaveValidator_1", "sit-itc-opplugin"));
                employIterator.remove();
                continue;
            }
            // (3) 任职受雇的{离职日期}不能早于{任职受雇日期}，{生效日期}不能晚于{离职日期}
            if (quitDate != null) {
                // Equal quit and employment dates pass, since before is strict.
                if (empDate != null && quitDate.before(empDate)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("离职日期不能早于任职受雇日期。", "EmploymentSaveValidator_2", "sit-itc-opplugin"));
                    employIterator.remove();
                    continue;
                }
                // Equal bsed and quit dates pass, since after is strict.
                if (employBsed != null && employBsed.after(quitDate)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("生效日期不能晚于离职日期。", "EmploymentSaveValidator_3", "sit-itc-opplugin"));
                    employIterator.remove();
                }
            }
        }
    }

    private void validateAboutEmploy(List<ExtendedDataEntity> entityList) {
        // Only distinct nonzero tax file boids are collected; with none, there is nothing to look
        // up.
        Set<Long> fileBoIds = this.getFileBoIds(entityList);
        if (CollectionUtils.isEmpty(fileBoIds)) {
            return;
        } else {
            Map<Long, List<DynamicObject>> allEmployMap = this.getEmploymentMap(fileBoIds);
            if (CollectionUtils.isEmpty(allEmployMap)) {
                return;
            }
            for (ExtendedDataEntity dataEntity : entityList) {
                DynamicObject employObject = dataEntity.getDataEntity();
                Date employBsed = employObject.getDate("bsed");
                long fileBoId = employObject.getLong("taxfile.boid");
                // Records whose tax file has no saved employment records are passed over.
                List<DynamicObject> allEmployObjs = allEmployMap.get(fileBoId);
                if (CollectionUtils.isEmpty(allEmployObjs)) {
                    continue;
                }
            }
        }
    }

    /**
     * Returns the first record in list order that has a quitdate, else the first element, so the
     * list must not be empty.
     */
    private DynamicObject getFirstQuitDateObj(List<DynamicObject> allEmployObjs) {
        for (DynamicObject oldEmployObj : allEmployObjs) {
            if (oldEmployObj.getDate("quitdate") != null) {
                return oldEmployObj;
            }
        }
        return allEmployObjs.get(0);
    }

    /**
     * Loads saved itc_employment records of the given tax file boids with datastatus 0, 1 or 2,
     * ordered by quitdate ascending. It groups them by boid into LinkedLists that keep that order,
     * selecting only taxfile, bsed, datastatus and quitdate.
     */
    private Map<Long, List<DynamicObject>> getEmploymentMap(Set<Long> taxFileIds) {
        HRBaseServiceHelper employHelper = new HRBaseServiceHelper("itc_employment");
        QFilter employFilter = new QFilter("taxfile.boid", "in", taxFileIds);
        employFilter.and("datastatus", "in", new String[]{"0", "1", "2"});
        DynamicObject[] allEmployObjs = employHelper.query("taxfile,bsed,datastatus,quitdate", new QFilter[]{employFilter}, "quitdate asc");
        Map<Long, List<DynamicObject>> allEmployMap = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        for (DynamicObject employObj : allEmployObjs) {
            long taxFileId = employObj.getLong("taxfile.boid");
            allEmployMap.computeIfAbsent(taxFileId, (key) -> new LinkedList<>()).add(employObj);
        }
        return allEmployMap;
    }

    private void validateAboutFile(List<ExtendedDataEntity> entityList) {
        Set<Long> fileBoIds = this.getFileBoIds(entityList);
        Map<Long, List<DynamicObject>> fileMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(fileBoIds)) {
            // Effect records per tax file boid; when no record has a tax file the map stays empty
            // and each lookup below returns null.
            fileMap = SitCommonServiceHelper.getTaxFileEffectRecords(fileBoIds);
        }
        Iterator<ExtendedDataEntity> employIterator = entityList.iterator();
        while (employIterator.hasNext()) {
            ExtendedDataEntity dataEntity = employIterator.next();
            DynamicObject employObject = dataEntity.getDataEntity();
            logger.info("EmploymentSaveValidator validateAboutFile current employmentId: {}", employObject.getLong("id"));
            long fileBoId = employObject.getLong("taxfile.boid");
            Date quitDate = employObject.getDate("quitdate");
            long empTypeId = employObject.getLong("emptype.id");
            Date employBsed = employObject.getDate("bsed");
            // Starts as the tax file's own bsed and is replaced by the bsed of the first effect
            // record when records exist.
            Date fileFirstBsed = employObject.getDate("taxfile.bsed");
            // 档案
            List<DynamicObject> fileList = fileMap.get(fileBoId);
            if (!CollectionUtils.isEmpty(fileList)) {
                Date quitTaxBsed = null;
                boolean quitTaxFlag = false;
                boolean firstBsedFlag = true;
                //(2)
                //任职受雇与停止算税的薪资档案时间重叠，则提示错误

                //离职日期 有离职日期对比有交叉范围做校验
                if (!CollectionUtils.isEmpty(fileList)) {
                    for (DynamicObject fileObj : fileList) {
                        String taxStatus = fileObj.getString("taxstatus");
                        // Only the first record in the returned order sets fileFirstBsed, which
                        // check (4) then uses as the earliest effective date.
                        if (firstBsedFlag) {
                            fileFirstBsed = fileObj.getDate("bsed");
                            firstBsedFlag = false;
                        }
                        final Date maxDate = getMaxDate();

                        Date bsed = employObject.getDate("bsed");
                        // bsled was set to null in dealData, so the employment range normally runs
                        // to the fixed max date.
                        Date bsled = employObject.getDate("bsled") == null ? maxDate : employObject.getDate("bsled");

                        // Effect records whose period doesn't overlap the employment's
                        // bsed-to-bsled range are ignored.
                        if (!SitDateUtil.isDateRangeOverlap(bsed, bsled, fileObj.getDate("bsed"), fileObj.getDate("bsled"))) {
                            continue;
                        }
                        // taxstatus "0" marks a stop-tax record. The first overlapping one ends
                        // the scan, and its bsed becomes quitTaxBsed.
                        if (HRStringUtils.equals("0", taxStatus)) {

                            logger.info("EmploymentSaveValidator validateAboutFil fileid{}", fileObj.getLong("id"));
                            quitTaxBsed = fileObj.getDate("bsed");
                            quitTaxFlag = true;
                            break;
                        }
                    }
                }
                //存在停止算税记录且没有离职日期时提示维护离职日期
                if (quitDate == null && empTypeId != EmpTypeEnum.EMP_TYPE_1050.getId() && quitTaxFlag) {
                    String bsedStr = SITInteDateTimeUtil.formatDate("itc_taxfile", "bsed", quitTaxBsed);
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("档案停止算税日期为{0}，请维护离职日期。", "EmploymentSaveValidator_5", "sit-itc-opplugin"), bsedStr));
                    logger.info("EmploymentSaveValidator_5");
                    employIterator.remove();
                    continue;
                }
                //(3) 离职日期不能晚于薪资档案停止算税{生效日期}
                if (quitDate != null && quitTaxFlag && (quitTaxBsed != null && quitDate.after(quitTaxBsed))) {
                    String bsedStr = SITInteDateTimeUtil.formatDate("itc_taxfile", "bsed", quitTaxBsed);
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("离职日期不能晚于档案基础信息中停止算税的生效日期{0}。", "EmploymentSaveValidator_7", "sit-itc-opplugin"), bsedStr));
                    employIterator.remove();
                    continue;
                }
            }
            //(4) 任职受雇{生效日期}不能早于档案最早生效日期，来源为SYNAPI时不校验
            OperateOption operateOption = this.getOption();
            String src = operateOption.getVariableValue("src", "");
            // The src suffix is matched ignoring case, so any source ending in SYNAPI skips this
            // check. The check also applies when no effect records were found, using the tax
            // file's own bsed.
            if (fileFirstBsed != null && employBsed != null && employBsed.before(fileFirstBsed) && !StringUtils.endsWithIgnoreCase(src, "SYNAPI")) {
                String bsedStr = SITInteDateTimeUtil.formatDate("itc_taxfile", "bsed", fileFirstBsed);
                this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("任职受雇从业信息的生效日期不能早于档案的最早生效日期{0}。", "EmploymentSaveValidator_6", "sit-itc-opplugin"), bsedStr));
                employIterator.remove();
            }
        }
    }

    private Set<Long> getFileBoIds(List<ExtendedDataEntity> entityList) {
        // The set drops duplicates so each tax file is queried once; a boid of 0 means no tax file
        // and is left out.
        Set<Long> fileBoIds = Sets.newHashSetWithExpectedSize(entityList.size());
        for (ExtendedDataEntity dataEntity : entityList) {
            DynamicObject employObj = dataEntity.getDataEntity();
            long fileBoId = employObj.getLong("taxfile.boid");
            if (fileBoId != 0L) {
                fileBoIds.add(fileBoId);
            }
        }
        return fileBoIds;
    }

    /**
     * 取固定日期区间的替代
     */
    private Date getMaxDate() {
        Date maxDate = null;
        try {
            // On ParseException the error is logged and null is returned.
            maxDate = HRDateTimeUtils.parseDate("2999-12-31");
        } catch (ParseException e) {
            logger.error(e);
        }
        return maxDate;
    }
}

/*
 * Before tax files are linked to salary files, this validator rejects discarded files and any
 * person who would have more than one active tax file. It then asks the "hsas" IHSASService
 * batchRelateSalaryTaxFile to do the linking and turns its failures into fatal errors.
 * personIdToFileId (person id to boid) and fileIdToExtend (boid to data entity) carry the
 * surviving records through each stage, and a person removed from personIdToFileId is not sent on.
 * Duplicates are looked for first within the batch, then among current-version, non-discarded
 * files in the database. The remote call receives the remaining mapping, the CHINA_ID region and
 * each file's effective date ranges.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.util.SITMServiceUtils;

public class TaxFileRelateSalaryFileValidator extends AbstractValidator {

    protected static final Log LOGGER = LogFactory.getLog(TaxFileRelateSalaryFileValidator.class);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 人员ID 当前版本数据ID
        Map<Long, Long> personIdToFileId = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // 当前版本数据ID 数据
        Map<Long, ExtendedDataEntity> fileIdToExtend = Maps.newHashMapWithExpectedSize(dataEntities.length);

        // Both messages are loaded once per run; msgPersonRepeat takes the person's name as {0}.
        String msgAbandon = ResManager.loadKDString("人员个税档案为已废弃，无法关联人员薪资档案。",
                "TaxFileRelateSalaryFileValidator_0", "sit-itc-opplugin");
        String msgPersonRepeat = ResManager.loadKDString("同一管理属地下，个税人员{0}存在多个人员个税档案，无法批量关联人员薪资档案。",
                "TaxFileRelateSalaryFileValidator_1", "sit-itc-opplugin");
        // 校验失败的人员ID
        Set<Long> failPersonIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // Discarded records are reported and kept out of both maps, so they are never queried
            // or sent.
            if ("E".equals(dataEntity.getString("status"))) {
                this.addFatalErrorMessage(entity, msgAbandon);
                continue;
            }
            long personId = dataEntity.getLong("person.id");
            long fileId = dataEntity.getLong("boid");
            // The first record for each person is kept in both maps. Each later record for that
            // person is reported at once, and the person is marked as failed.
            if (personIdToFileId.putIfAbsent(personId, fileId) != null) {
                this.addFatalErrorMessage(entity, MessageFormat.format(msgPersonRepeat,
                        dataEntity.getString("person.name")));
                failPersonIds.add(personId);
            } else {
                fileIdToExtend.put(fileId, entity);
            }
        }
        if (!CollectionUtils.isEmpty(failPersonIds)) {
            // Also reports the first-kept record of each duplicated person and removes that person
            // from the mapping. Example: records A and B for person 7; B is reported in the loop
            // above, A is reported here, and person 7 is excluded from the query and the remote
            // call.
            for (Long personId : failPersonIds) {
                Long fileId = personIdToFileId.remove(personId);
                ExtendedDataEntity entity = fileIdToExtend.get(fileId);
                this.addFatalErrorMessage(entity, MessageFormat.format(msgPersonRepeat,
                        entity.getDataEntity().getString("person.name")));
            }
        }
        if (CollectionUtils.isEmpty(personIdToFileId)) {
            return;
        }

        // Looks for other current-version, non-discarded tax files of the same persons whose boid
        // is not in this batch; any hit means the person would end up with two files.
        QFilter personFilter = new QFilter("person.id", "in", personIdToFileId.keySet());
        QFilter notFileFilter = new QFilter("boid", "not in", personIdToFileId.values());
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("status", "!=", "E");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject[] query = serviceHelper.query("id,person.id,person.name", new QFilter[]{
                personFilter,
                notFileFilter,
                currentVersionFilter,
                statusFilter
        });
        if (!ArrayUtils.isEmpty(query)) {
            for (DynamicObject object : query) {
                long personId = object.getLong("person.id");
                // remove returns null for a person already removed by an earlier row, so a person
                // with several database matches is reported only once.
                Long fileId = personIdToFileId.remove(personId);
                if (fileId != null) {
                    this.addFatalErrorMessage(fileIdToExtend.get(fileId), MessageFormat.format(msgPersonRepeat,
                            object.getString("person.name")));
                    failPersonIds.add(personId);
                }
            }
        }
        if (CollectionUtils.isEmpty(personIdToFileId)) {
            return;
        }
        // The remote call receives "data" as the person-to-boid map, "region" as the management
        // region id, and "dateMap" as boid mapped to start and end dates. dateMap is filled after
        // it is put into the map.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
        param.put("data", personIdToFileId);
        // 管理属地
        param.put("region", TaxFileConstants.CHINA_ID);
        // 当前版本数据ID 对应的生效日期区间
        Map<Long/* 当前版本数据ID */, Map<Date, Date>> dateMap = Maps.newHashMapWithExpectedSize(personIdToFileId.size());
        param.put("dateMap", dateMap);
        // Only rows of this batch's files whose taxstatus is "1" and whose datastatus is neither
        // "-1" nor "-2" provide date ranges; they are read with queryOriginalArray.
        QFilter fileFilter = new QFilter("boid", "in", personIdToFileId.values());
        QFilter taxStatusFilter = new QFilter("taxstatus", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{"-1", "-2"});
        DynamicObject[] objects = serviceHelper.queryOriginalArray("boid,bsed,bsled", new QFilter[]{
                fileFilter,
                taxStatusFilter,
                dataStatusFilter
        });
        if (!ArrayUtils.isEmpty(objects)) {
            for (DynamicObject object : objects) {
                // Creates the inner map the first time a boid is seen. Two rows with the same bsed
                // keep the bsled of the later row.
                Map<Date, Date> map = dateMap.computeIfAbsent(object.getLong("boid"),
                        boid -> Maps.newHashMapWithExpectedSize(2));
                map.put(object.getDate("bsed"), object.getDate("bsled"));
            }
        }

        Map<String, Object> res = (Map<String, Object>) SITMServiceUtils.invokeSWCService("hsas", "IHSASService",
                "batchRelateSalaryTaxFile", new Object[]{param});
        // A failed overall call marks every remaining record with the returned message, formatted
        // with the person name as {0} and the file number as {1}.
        boolean success = (Boolean) res.get("success");
        if (!success) {
            String message = (String) res.get("message");
            for (Map.Entry<Long, Long> entry : personIdToFileId.entrySet()) {
                ExtendedDataEntity dataEntity = fileIdToExtend.get(entry.getValue());
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(message,
                        dataEntity.getDataEntity().getString("person.name"),
                        dataEntity.getDataEntity().getString("number")));
                failPersonIds.add(entry.getKey());
            }
        } else {
            // On overall success, each item whose success is false is traced back by person id to
            // boid to entity. Items with a null success flag count as succeeded.
            List<Map<String, Object>> data = (List<Map<String, Object>>) res.get("data");
            if (!CollectionUtils.isEmpty(data)) {
                for (Map<String, Object> datum : data) {
                    Boolean itemSuccess = (Boolean) datum.get("success");
                    if (itemSuccess != null && !itemSuccess) {
                        String itemMessage = (String) datum.get("message");
                        Long personId = (Long) datum.get("person");
                        // A person id that is not in personIdToFileId resolves to a null entity;
                        // it is logged and skipped instead of raising an error.
                        ExtendedDataEntity dataEntity = fileIdToExtend.get(personIdToFileId.get(personId));
                        // 返回的人员ID在本次数据中找不到对应档案
                        if (null == dataEntity) {
                            LOGGER.info("TaxFileRelateSalaryFileValidator ---- dataEntity empty itemMessage:{}, " +
                                    "personId:{}", itemMessage, personId);
                            continue;
                        }

                        if (null == dataEntity.getDataEntity()) {
                            LOGGER.info("TaxFileRelateSalaryFileValidator ---- dataEntity.getDataEntity() is empty " +
                                    "itemMessage:{}, personId:{}", itemMessage, personId);
                            continue;
                        }

                        this.addFatalErrorMessage(dataEntity, MessageFormat.format(itemMessage,
                                dataEntity.getDataEntity().getString("person.name"),
                                dataEntity.getDataEntity().getString("number")));
                        failPersonIds.add(personId);
                    }
                }
            }
        }
    }
}

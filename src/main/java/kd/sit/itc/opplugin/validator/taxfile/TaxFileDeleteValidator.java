/*
 * Blocks deletion of tax files with status "C" that still have linked tax data; files with any
 * other status are not checked. It first queries itc_persondeclarerecord for records with
 * declarestatus "1" whose taxdatabasicid status is not "E". It then queries itc_taxrawdatabasic
 * for records whose status is not "E", but only for ids still unblocked. Each blocked file gets
 * one fatal error and is marked failed in the shared TaxFileOpContext.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * 删除操作的校验器
 */
public class TaxFileDeleteValidator extends AbstractValidator {

    /**
     * Receives failures here so that later validators sharing the context can skip these files.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileDeleteValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds every entity, not only status "C" ones, and is used to map query rows back to
        // their entities.
        Map<Long, ExtendedDataEntity> taxFileMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Set<Long> auditFileIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long taxFileId = entity.getLong("id");
            taxFileMap.put(taxFileId, dataEntity);
            if (!"C".equals(entity.getString("status"))) {
                // 状态不为 C 的 删除时不校验
                continue;
            }
            auditFileIds.add(taxFileId);
        }
        // With no status "C" file, no query is run at all.
        if (CollectionUtils.isEmpty(auditFileIds)) {
            return;
        }
        // 有关联的个税申报 不能删除
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        DynamicObject[] query = serviceHelper.query("id,taxfile", new QFilter[]{
                new QFilter("taxfile.boid", "in", auditFileIds),
                new QFilter("declarestatus", "=", "1"),
                new QFilter("taxdatabasicid.status", "!=", "E")
        });
        if (!ArrayUtils.isEmpty(query)) {
            String message = ResManager.loadKDString("个税人员存在已报送的记录", "TaxFileDeleteValidator_0", "sit-itc-opplugin");
            for (DynamicObject object : query) {
                long taxFileId = object.getLong("taxfile.boid");
                // remove succeeds only the first time an id is seen, so a file with, say, three
                // declared records still gets one message. A removed id also drops out of the
                // second query.
                if (auditFileIds.remove(taxFileId)) {
                    this.addFatalErrorMessage(taxFileMap.get(taxFileId), message);
                    taxFileOpContext.taxFileFail(taxFileId, message);
                }
            }
        }
        // When the first check blocked every candidate, the raw-data query is skipped.
        if (CollectionUtils.isEmpty(auditFileIds)) {
            return;
        }
        // 有关联的个税源数据 不能删除
        serviceHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
        query = serviceHelper.query("id,taxfile.boid", new QFilter[]{
                new QFilter("taxfile.boid", "in", auditFileIds),
                new QFilter("status", "!=", "E")
        });
        if (!ArrayUtils.isEmpty(query)) {
            String message = ResManager.loadKDString("个税人员存在个税源数据记录", "TaxFileDeleteValidator_1", "sit-itc-opplugin");
            for (DynamicObject object : query) {
                long taxFileId = object.getLong("taxfile.boid");
                // Same de-duplication as above: one message per file however many raw-data rows
                // match.
                if (auditFileIds.remove(taxFileId)) {
                    this.addFatalErrorMessage(taxFileMap.get(taxFileId), message);
                    taxFileOpContext.taxFileFail(taxFileId, message);
                }
            }
        }
    }
}

/*
 * Before a tax file is saved, gathers the person information behind each row, but only for the
 * "save" operation and not when "action" is "2". For each tax file id, it builds a request of the
 * person id and the period bsed to bsled. It sends all of them to the "iit" service's
 * findByIdsAndDateRanges and reads back persons keyed by tax file id. Each person that passes the
 * required field check is stored in the shared context under "iit_person" for later steps. Rows
 * the context already marks as failed are skipped.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 保存数据前，采集人员信息
 **/
public class TaxFileSavePersonInfoValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSavePersonInfoValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSavePersonInfoValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSavePersonInfoValidator validate");
        dealData();
        effectLogger.end("TaxFileSavePersonInfoValidator validate");
    }

    private void dealData() {
        // action 为 2 时无需校验
        String action = getOption().getVariableValue("action", "");
        if (StringUtils.equals(action, "2")) {
            return;
        }

        if (!"save".equals(getOperateKey())) {
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();

        // When two rows share an id, the later row replaces the earlier one in both maps, so only
        // the later row is checked.
        Map<Long, ExtendedDataEntity> fileIdToEntity = Maps.newHashMapWithExpectedSize(dataEntities.length);

        HashMap<Long, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // Keyed by the tax file id, like the request map and the person results read below.
            fileIdToEntity.put(entity.getLong("id"), dataEntity);

            // Each request entry holds "personId" and a "dateRange" built from the file's bsed and
            // bsled dates.
            Map<String, Object> personAndDateRangeMap = Maps.newHashMapWithExpectedSize(2);
            personAndDateRangeMap.put("personId", entity.getLong("person.id"));
            DateRange dateRange = new DateRange(entity.getDate("bsed"), entity.getDate("bsled"));
            personAndDateRangeMap.put("dateRange", dateRange);
            map.put(entity.getLong("id"), personAndDateRangeMap);
        }

        // The result is cast to HashMap, and its keys must be the same tax file ids used in map so
        // that personMap.get(taxFileId) below can find them.
        HashMap<Long, DynamicObject> personMap = (HashMap<Long, DynamicObject>) SITMServiceUtils.invokeSITService("iit", "IitPersonService", "findByIdsAndDateRanges", new Object[]{map, null});

        String noPersonMessage = ResManager.loadKDString("没有人员信息。", "TaxFileSavePersonInfoValidator_0", "sit-itc-opplugin");
        // Every row gets the error here, including rows the context already marks as failed.
        if (CollectionUtils.isEmpty(personMap)) {
            for (final ExtendedDataEntity dataEntity : dataEntities) {
                // 此时直接设置错误即可
                addFatalErrorMessage(dataEntity, noPersonMessage);
            }
            return;
        }

        Map<Long, DynamicObject> successPersonMap = Maps.newHashMapWithExpectedSize(personMap.size());

        for (Map.Entry<Long, ExtendedDataEntity> dataEntityEntry : fileIdToEntity.entrySet()) {
            Long taxFileId = dataEntityEntry.getKey();
            // Rows already failed in the shared context get neither an error nor a stored person.
            if (taxFileOpContext.isFailed(taxFileId)) {
                continue;
            }
            ExtendedDataEntity dataEntity = dataEntityEntry.getValue();

            DynamicObject personObject = personMap.get(taxFileId);
            if (personObject != null) {
                // A non-empty return is the message for a missing required field. Only persons
                // with an empty result are kept.
                String notCompleteMsg = TaxFileServiceHelper.validatePersonMustInput(personObject, "-1");
                if (!Strings.isNullOrEmpty(notCompleteMsg)) {
                    // 必填校验失败
                    addFatalErrorMessage(dataEntity, notCompleteMsg);
                } else {
                    successPersonMap.put(taxFileId, personObject);
                }
            } else {
                addFatalErrorMessage(dataEntity, noPersonMessage);
            }
        }

        // When no person passes, nothing is added under "iit_person".
        if (!successPersonMap.isEmpty()) {
            taxFileOpContext.addExtraInfo("iit_person", successPersonMap);
        }

    }
}

/*
 * Validates the sub-table information of tax files during an import-style operation, working
 * through a TaxFileOpContext that it both reads failures from and writes failures into. The
 * validator first records the operate key on the context. It then gathers every row the context
 * has not already marked failed, indexed by id and by boid, and passes the boid-keyed map to
 * TaxFileInfoServiceFactory.validateSubInfo. Messages the context then holds by id become fatal
 * errors on the matching rows, skipping rows an earlier validator already flagged. Only on "save"
 * does a second pass check child effective dates against the file's own.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 个税档案导入子表信息校验器
 */
public class TaxFileSubInfoValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(TaxFileSubInfoValidator.class);
    /**
     * Times named sections, and each start call is paired with an end call using the same label.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSubInfoValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSubInfoValidator validate");
        dealData();
        effectLogger.end("TaxFileSubInfoValidator validate");
    }


    private void dealData() {
        // Set before the action check, so the context gets the operate key even when action "2"
        // returns early.
        taxFileOpContext.setOpKey(getOperateKey());
        String action = getOption().getVariableValue("action", "");
        // Action "2" skips all checks here, including the effective-date pass for save.
        if (StringUtils.equals(action, "2")) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Map<Long, ExtendedDataEntity> entityMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Map<Long, DynamicObject> objectMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Row indexes already flagged by earlier validators, used below so such rows get no second
        // fatal message.
        HashSet<Integer> errorDataIndexes = getValidateContext().getValidateResults().getErrorDataIndexs();
        Set<ExtendedDataEntity> errorEntities = Sets.newHashSetWithExpectedSize(dataEntities.length);
        String opKey = getOperateKey();
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            // Flagged rows are still added to both maps unless the context marks them failed, so
            // validateSubInfo still sees them.
            if (errorDataIndexes.contains(i)) {
                errorEntities.add(dataEntity);
            }
            // entityMap is keyed by id, which matches the keys of getErrorMsg, while objectMap is
            // keyed by boid, so two rows sharing a boid leave only the later one in objectMap.
            long taxFileId = dataEntity.getDataEntity().getLong("id");
            if (taxFileOpContext.isFailed(taxFileId)) {
                continue;
            }
            DynamicObject taxFileDy = dataEntity.getDataEntity();
            entityMap.put(taxFileId, dataEntity);
            objectMap.put(taxFileDy.getLong("boid"), taxFileDy);
        }
        // Happens when there are no rows or the context has failed every row, and in that case the
        // save date check is skipped too.
        if (CollectionUtils.isEmpty(objectMap)) {
            return;
        }
        effectLogger.start("TaxFileSubInfoValidator validate validateSubInfo");
        TaxFileInfoServiceFactory.validateSubInfo(objectMap, taxFileOpContext);
        effectLogger.end("TaxFileSubInfoValidator validate validateSubInfo");
        Map<Long, String> errorMsg = taxFileOpContext.getErrorMsg();
        if (!CollectionUtils.isEmpty(errorMsg)) {
            for (Map.Entry<Long, String> entry : errorMsg.entrySet()) {
                // Ids in errorMsg that are not rows of this batch give null here and are ignored.
                ExtendedDataEntity dataEntity = entityMap.get(entry.getKey());
                if (dataEntity != null && !errorEntities.contains(dataEntity)) {
                    addFatalErrorMessage(dataEntity, entry.getValue());
                }
            }
        }
        if (!CollectionUtils.isEmpty(errorMsg)) {
            effectLogger.log("by dev validateSubInfo end  errorMsg.size = " + errorMsg.size());
        }
        // 保存校验生效日期是否小于档案生效日期
        if ("save".equals(opKey)) {
            validateBsed(getDataEntities());
        }
    }

    /**
     * Only new records (status "A") with sourcevid 0 are checked. For each extra-info map whose
     * key does not end with "taxfile" and whose entity has a bsed property, this takes the child
     * for this file id and fails the file if the child's bsed is earlier than the file's bsed. A
     * row can collect one message per offending child entity type.
     */
    private void validateBsed(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFileDy = dataEntity.getDataEntity();
            String status = taxFileDy.getString("status");
            // 保存的时候检验生效日期是否小于档案最早生效日期
            if ("A".equals(status)) {
                if (0 == taxFileDy.getLong("sourcevid")) {
                    Date taxFileBsed = taxFileDy.getDate("bsed");
                    Long taxFileId = taxFileDy.getLong("id");
                    Map<String, Map<Long, DynamicObject>> extraInfo = this.taxFileOpContext.getExtraInfo();
                    for (Map.Entry<String, Map<Long, DynamicObject>> entry : extraInfo.entrySet()) {
                        if (Strings.isNullOrEmpty(entry.getKey()) || !entry.getKey().endsWith("taxfile")) {
                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entry.getKey());
                            DataEntityPropertyCollection properties = dataEntityType.getProperties();
                            if (properties.containsKey("bsed")) {
                                // Child maps in the extra info are keyed by tax file id, and a
                                // file with no child of this type is skipped.
                                DynamicObject childEntityDy = entry.getValue().get(taxFileId);
                                if (childEntityDy == null) {
                                    continue;
                                }
                                Date childEntityBsed = childEntityDy.getDate("bsed");
                                // A null date on either side passes, and because before() is
                                // strict, a child dated the same day as the file passes while a
                                // child dated one day earlier fails.
                                if (null != childEntityBsed && null != taxFileBsed && childEntityBsed.before(taxFileBsed)) {
                                    String bsedMessage = ResManager.loadKDString("{0}的生效日期不能早于档案的最早生效日期。", "TaxFileSubInfoValidator_0", "sit-itc-opplugin", dataEntityType.getDisplayName().getLocaleValue());
                                    // The failure is recorded both in the shared context and on
                                    // the row.
                                    this.taxFileOpContext.taxFileFail(taxFileId, bsedMessage);
                                    addFatalErrorMessage(dataEntity, bsedMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}

/*
 * Rejects newly added tax files whose person, tax region and tax unit combination already belongs
 * to a different current, non-"E" tax file, or to an earlier accepted entity in the same batch.
 * dealData skips the check when the option "action" is "2". validateBusinessKey picks the new
 * entities, loads stored current versions for their persons, and compares composite keys. A
 * conflict adds a message and records the failure in the shared TaxFileOpContext.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("checkstyle:HiddenField")
public class TaxFileSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * Shared with the operation's other validators; failures found here are recorded in it.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveValidator(final TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSaveValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveValidator validate");
    }

    private void dealData() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        this.effectLogger.log("by jdoe  TaxFileSaveValidator validate : file.id" + this.getDataEntities()[0].getDataEntity().get("id"));
        // action为2时不进行校验
        final String action = getOption().getVariableValue("action", "");
        if (StringUtils.equals(action, "2")) {
            return;
        }
        // 校验“同一个人员，不允许个税管理属地相同，纳税单位相同的个税档案存在”
        this.validateBusinessKey(dataEntities);
    }

    // 校验“同一个人员，不允许个税管理属地相同，纳税单位相同的个税档案存在”
    private void validateBusinessKey(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> newTaxFiles = Lists.newArrayListWithCapacity(dataEntities.length);
        Set<Long> perIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            // An entity is checked only if it was not loaded from the database and is either
            // marked current version or has boid 0. Its person id joins the query set.
            if (!taxFile.getDataEntityState().getFromDatabase() && (taxFile.getBoolean("iscurrentversion") || taxFile.getLong("boid") == 0)) {
                newTaxFiles.add(dataEntity);
                perIds.add(taxFile.getLong("person.id"));
            }
        }

        if (CollectionUtils.isEmpty(perIds)) {
            return;
        }

        HRBaseServiceHelper taxFileServiceHelper = new HRBaseServiceHelper("itc_taxfile");
        // 过滤出人员信息
        QFilter qFilterPerId = new QFilter("person.id", "in", perIds);
        // 增加有效数据和当前版本过滤
        QFilter qFilterVersion = new QFilter("iscurrentversion", "=", "1");
        // Only current versions whose status is not "E" count as existing files.
        qFilterVersion.and(new QFilter("status", "!=", "E"));

        // 获取过滤后的档案信息
        DynamicObject[] existsTaxFiles = taxFileServiceHelper.query("id,boid,person.id,taxregion.id,taxunit.id",
                new QFilter[]{qFilterPerId, qFilterVersion});

        Map<String, String> existsBizKeyMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Maps each stored composite key to its file's boid. If two stored files share a key, the
        // later one in the result wins.
        Arrays.stream(existsTaxFiles).forEach(v -> {
            existsBizKeyMap.put(bizKey(v), v.getString("boid"));
        });

        String messageBizRepeat = ResManager.loadKDString("同一个人员，不允许个税管理属地相同、纳税单位相同的个税档案存在。", "TaxFileSaveValidator_0", "sit-itc-opplugin");
        // 验证业务主键
        for (ExtendedDataEntity dataEntity : newTaxFiles) {
            final DynamicObject dynamicObject = dataEntity.getDataEntity();
            final String bizKey = bizKey(dynamicObject);
            // 新档案的 boid 为 0，按空处理
            final String boid = dynamicObject.getLong("boid") == 0L ? "" : dynamicObject.getString("boid");
            // A conflict needs a stored or claimed boid that differs from the entity's own. With
            // stored key "10-20-30" mapped to "500", an entity with boid 0 ("") is rejected, while
            // a new version with boid 500 passes.
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(existsBizKeyMap.get(bizKey))
                    && !kd.bos.dataentity.utils.StringUtils.equals(boid, existsBizKeyMap.get(bizKey))) {
                // For a brand-new file the failure is recorded under boid 0.
                long taxFileId = dynamicObject.getLong("boid");
                //失败信息
                taxFileOpContext.taxFileFail(taxFileId, messageBizRepeat);
                addMessage(dataEntity, messageBizRepeat);
                // A rejected entity does not claim its key, so it cannot block later entities in
                // the batch.
                continue;
            }
            // Accepted entities claim their key, so a later entity in the same batch with that key
            // conflicts. An empty (or 0) boid is stored as "1", which keeps the key non-empty for
            // the check above.
            existsBizKeyMap.put(bizKey, kd.bos.dataentity.utils.StringUtils.isEmpty(boid) ? "1" : boid);
        }
    }

    private String bizKey(DynamicObject obj) {
        // Builds a key like "10-20-30" from the person, tax region and tax unit ids, joined with
        // '-'.
        return obj.getString("person.id") + '-' + obj.getString("taxregion.id") + '-' + obj.getString("taxunit.id");
    }


}

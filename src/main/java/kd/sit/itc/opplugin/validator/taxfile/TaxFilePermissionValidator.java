/*
 * Validates each tax file in the operation against its status and the user's data permissions,
 * doing nothing when the "action" option is "2". A new record (not from the database, and either
 * current version or boid 0) gets a default tax region instead of a status check. An existing
 * record fails when its status is "E". When the status check passes, validatePerm compares the
 * personnel group, and for non-super users also the org and tax unit, against permitted id sets
 * held by a shared TaxFileImportInfo. Any messages are concatenated into a single error per
 * record.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.TaxFileImportInfo;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验人员个税档案的状态及数据权限
 *
 */
public class TaxFilePermissionValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(TaxFilePermissionValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * Supplies the default country, the permitted id sets and the super-user flag used by every
     * record in this validator.
     */
    private final TaxFileImportInfo importInfo = new TaxFileImportInfo();

    @Override
    public void validate() {
        effectLogger.start("TaxFilePermissionValidator validate");
        dealData();
        effectLogger.end("TaxFilePermissionValidator validate");
    }

    private void dealData() {
        String action = this.getOption().getVariableValue("action", "");
        if (StringUtils.equals(action, "2")) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject taxFile = entity.getDataEntity();
            String msg = "";
            // Uses the same new-record test as the number validator; new records skip the status
            // check entirely.
            if (!taxFile.getDataEntityState().getFromDatabase() && (taxFile.getBoolean("iscurrentversion") || taxFile.getLong("boid") == 0)) {
                this.taxFileNewDefaultSet(taxFile);
            } else {
                msg = this.validateFileStatus(taxFile);
            }

            if (StringUtils.isEmpty(msg)) {
                msg = validatePerm(taxFile);
            }
            if (!StringUtils.isEmpty(msg)) {
                this.addErrorMessage(entity, msg);
            }
        }
    }

    private void taxFileNewDefaultSet(DynamicObject taxFile) {
        // 纳税国家为空时设默认值
        if (StringUtils.isEmpty(taxFile.getString("taxregion"))) {
            // Only an empty taxregion is filled. This changes the entity that is about to be
            // saved.
            taxFile.set("taxregion", importInfo.getCountryDyn());
        }
    }

    private String validatePerm(DynamicObject taxFile) {
        String fieldCode = "empgroup.id";
        String tipFieldCode = "empgroup.number";
        String fieldName = ResManager.loadKDString("个税人员组", "TaxFileImportValidator_3", "sit-itc-opplugin");
        // The personnel group check runs for every user, super users included; the org and tax
        // unit checks are added only for other users. Messages are joined without a separator, so
        // a record failing two checks carries both texts in one error.
        String msg = hasPermission(fieldCode, fieldName, tipFieldCode, importInfo.getEmpGroupIds(), taxFile);

        if (!importInfo.isSuperUser()) {
            fieldCode = "org.id";
            tipFieldCode = "org.number";
            fieldName = ResManager.loadKDString("业务单元", "TaxFileImportValidator_6", "sit-itc-opplugin");
            msg += hasPermission(fieldCode, fieldName, tipFieldCode, importInfo.getOrgIds(), taxFile);

            Set<Long> taxUnitIds = importInfo.getTaxUnitIds();
            fieldCode = "taxunit.id";
            tipFieldCode = "taxunit.number";
            fieldName = ResManager.loadKDString("纳税单位", "TaxFileImportValidator_7", "sit-itc-opplugin");
            msg += hasPermission(fieldCode, fieldName, tipFieldCode, taxUnitIds, taxFile);
        }
        return msg;
    }

    /**
     * Returns "" when the permitted set is null (no restriction), when the field is unfilled (id
     * 0), or when the id is in the set. Example: permissionIds {10, 20} and empgroup.id 30 fail.
     * If appEmpGroupIds is {10, 20}, 30 is missing there too, so the record gets the "use a group
     * of the tax management business type" message. If appEmpGroupIds contains 30, it gets the
     * generic no-permission message naming the field and its number.
     */
    private String hasPermission(String fieldCode, String fieldName, String tipFieldCode, Set<Long> permissionIds, DynamicObject taxFile) {
        String msg = "";
        if (permissionIds == null) {
            return msg;
        }
        long permId = taxFile.getLong(fieldCode);
        // 字段未填写或拥有该数据的权限
        boolean hasPerm = permId == 0 || permissionIds.contains(permId);
        if (!hasPerm) {
            if (StringUtils.equals(fieldCode, "empgroup.id")
                && !CollectionUtils.isEmpty(importInfo.getAppEmpGroupIds())
                && !importInfo.getAppEmpGroupIds().contains(permId)) {
                // 校验个税管理个税人员组只能填写所属业务类型为个税管理的个税人员组
                msg = ResManager.loadKDString("请填写所属业务类型为“个税管理”的个税人员组。", "TaxFileImportValidator_8", "sit-itc-opplugin");
            } else {
                msg = MessageFormat.format(ResManager.loadKDString("您没有该{0}“{1}”的操作权限，请联系管理员。", "TaxFileImportValidator_9", "sit-itc-opplugin"), fieldName, taxFile.getString(tipFieldCode));
            }
        }
        return msg;
    }

    private String validateFileStatus(DynamicObject taxFile) {
        String msg = "";
        // Any status other than "E" passes; "E" gets the message that discarded documents cannot
        // be changed.
        if (StringUtils.equals(taxFile.getString("status"), "E")) {
            msg = ResManager.loadKDString("已废弃状态下的单据不允许修改", "TaxFileImportValidator_11", "sit-itc-opplugin");
        }
        return msg;
    }
}

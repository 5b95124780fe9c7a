/*
 * Checks tax files before audit, and adds non-fatal errors that block the audit. The whole check
 * is skipped when the option "action" is "2". For each file not already marked failed in the
 * shared TaxFileOpContext, it requires an employment record and a contact record with a phone that
 * passes SITFormatUtils.checkPhone. It also requires an overseas-person record when the iit_person
 * credential type differs from IDENTITY_1010. All related records come from maps the context
 * already holds, keyed by tax file id, so the context must be loaded before validate runs.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITFormatUtils;

public class TaxFileAuditValidator extends AbstractValidator {

    /**
     * Shared with the other tax file validators; read here both for ids failed earlier and for the
     * preloaded related records.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileAuditValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        // action 为 2 时不校验
        if ("2".equals(getOption().getVariableValue("action", ""))) {
            return;
        }
        String messageEmployment = ResManager.loadKDString("任职受雇从业信息未填写，不能进行审核操作。", "TaxFileAuditValidator_1", "sit-itc-opplugin");
        String messageTaxContact = ResManager.loadKDString("联系信息未填写，不能进行审核操作。", "TaxContactServiceImpl_0", "sit-itc-business");
        String messagePhoneEmpty = ResManager.loadKDString("联系信息的手机号码为空，不能进行审核操作。", "TaxContactServiceImpl_1", "sit-itc-business");
        String messagePhoneFormat = ResManager.loadKDString("联系信息的手机号码格式错误，不能进行审核操作。", "TaxContactServiceImpl_2", "sit-itc-business");
        String messageOversea = ResManager.loadKDString("境外人员信息未填写，不能进行审核操作。", "TaxFileAuditValidator_2", "sit-itc-opplugin");
        // Each map is keyed by tax file id and may be null or empty; every check below treats that
        // the same as a missing record.
        Map<Long, DynamicObject> contactInfo = this.taxFileOpContext.getInfo("itc_taxcontact");
        Map<Long, DynamicObject> employmentInfo = this.taxFileOpContext.getInfo("itc_employment");
        Map<Long, DynamicObject> overseaPersonInfo = this.taxFileOpContext.getInfo("itc_overseasperson");
        Map<Long, DynamicObject> iitPersonInfo = this.taxFileOpContext.getInfo("iit_person");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            long taxFileId = dyObj.getLong("id");
            // Files that an earlier validator in the same context already failed are skipped, so
            // they collect no further messages here.
            if (taxFileOpContext.isFailed(taxFileId)) {
                continue;
            }

            // An empty employment map fails every file in the batch.
            if (CollectionUtils.isEmpty(employmentInfo) || !employmentInfo.containsKey(taxFileId)) {
                this.addErrorMessage(dataEntity, messageEmployment);
            }

            // Any non-empty "validatephone" value turns off the contact and phone checks for this
            // file.
            String validatePhone = this.getOption().getVariableValue("validatephone", "");
            if ("".equals(validatePhone)) {
                // dyObj is reassigned here to the contact record, so from this point on it no
                // longer holds the tax file; code that needs the tax file must read dataEntity.
                if (contactInfo == null || (dyObj = contactInfo.get(taxFileId)) == null) {
                    this.addErrorMessage(dataEntity, messageTaxContact);
                } else {
                    String phone = dyObj.getString("phone");
                    // The empty-phone and bad-format messages exclude each other, so a file gets
                    // at most one phone message.
                    if (StringUtils.isEmpty(phone)) {
                        this.addErrorMessage(dataEntity, messagePhoneEmpty);
                    } else if (!SITFormatUtils.checkPhone(phone)) {
                        this.addErrorMessage(dataEntity, messagePhoneFormat);
                    }
                }
            }

            String validateOverSeaInfo = this.getOption().getVariableValue("validateoverseainfo", "");
            // The overseas check only runs when an iit_person record exists for the file, so a
            // file with no such record gets no overseas error; dyObj now holds that person record.
            if ("".equals(validateOverSeaInfo) && iitPersonInfo != null && (dyObj = iitPersonInfo.get(taxFileId)) != null) {
                // A credential type id equal to IDENTITY_1010's id passes; any other id needs an
                // overseas-person record under the same tax file id.
                if (CredentialsTypeEnum.IDENTITY_1010.getId() != dyObj.getLong("credentialstype.id") && (overseaPersonInfo == null || !overseaPersonInfo.containsKey(taxFileId))) {
                    this.addErrorMessage(dataEntity, messageOversea);
                }
            }
        }
    }

}

/*
 * Checks the contact part of tax-file records before save and fills in the taxpayer number, unless
 * the action option is "2". dealData parses the relateFileKeyInfo option, a JSON map keyed by
 * tax-file id, to get each record's person credential type and number, and hands them to
 * validateFields. validateFields checks the phone (governed by the validatephone and status
 * options) and strips spaces from the email before checking its format. It also checks the
 * registered and habitual residence addresses for completeness and for province–city–county
 * consistency. Each failed rule adds its own message, and all rules run for every record.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.util.SITFormatUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 联系信息Validator
 */

public class TaxContactSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(TaxContactSaveValidator.class);
    /**
     * Times validate under the "taxfile import" label, started before dealData and ended after it.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), logger);
    @Override
    public void validate() {
        this.effectLogger.start("TaxContactSaveValidator validate");
        this.dealData();
        this.effectLogger.end("TaxContactSaveValidator validate");
    }

    private void dealData() {
        OperateOption option = this.getOption();
        String act = option.getVariableValue("action","");
        if(StringUtils.equals(act,"2")){
            // Both log lines read the first data entity, so this method expects at least one
            // record.
            logger.info("by lmn TaxContactSaveValidator return file.id = {}",this.getDataEntities()[0].getDataEntity().get("taxfile.id"));
            return;
        }
        logger.info("by lmn TaxContactSaveValidator file.id = {}",this.getDataEntities()[0].getDataEntity().get("taxfile.id"));
        // Without the option, the default "{}" parses to an empty map. Every keyInfo below is then
        // null, and the taxpayer number is never filled.
        String keyInfoStr = option.getVariableValue("relateFileKeyInfo", "{}");
        Map<String, Object> relateFileKeyInfo=(Map<String,Object>)SerializationUtils.fromJsonString(keyInfoStr,Map.class);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Entries are keyed by the tax-file id as a string, which is why getString is used
            // here rather than getLong.
            Map<String, Object> keyInfo=(Map<String,Object>) relateFileKeyInfo.get(dataEntity.getDataEntity().getString("taxfile.id"));
            Long idType=null;
            String idNumber=null;
            if(keyInfo!=null){
                Object typeObj=keyInfo.get("iit_person.credentialstype");
                // After JSON parsing, the credential type is a nested map. Its "id" entry is the
                // type id, which MapUtils reads as a Long.
                idType= typeObj==null?null:MapUtils.getLong((HashMap) typeObj,"id");
                idNumber=(String) keyInfo.get("iit_person.credentialsnum");
            }
            this.validateFields(dataEntity,idType,idNumber);
        }
    }

    /**
     * personIdType and personIdNumber are null when the record's file has no entry in
     * relateFileKeyInfo or the entry lacks those fields.
     */
    private void validateFields(ExtendedDataEntity dataEntity,Long personIdType,String personIdNumber) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        String phone = dynamicObject.getString("phone");
        OperateOption option = this.getOption();
        String status = option.getVariableValue("status","");
        // Any non-empty validatephone value skips both phone checks; only the empty default runs
        // them.
        String ignoreEmptyPhone = option.getVariableValue("validatephone","");
        if ("".equals(ignoreEmptyPhone)) {
            // An empty phone is rejected only when status is "C", with a message saying the record
            // cannot be audited. Under any other status an empty phone passes.
            if (HRStringUtils.isEmpty(phone) && StringUtils.equals(status, "C")) {
                this.addMessage(dataEntity, ResManager.loadKDString("联系信息的手机号为空，不能进行审核操作。", "TaxContactSaveValidator_1", "sit-itc-opplugin"));
            }
            // A non-empty phone must pass SITFormatUtils.checkPhone, whatever the status.
            if (!HRStringUtils.isEmpty(phone) && !SITFormatUtils.checkPhone(phone)) {
                this.addMessage(dataEntity, ResManager.loadKDString("联系信息的手机号码格式错误。", "TaxContactSaveValidator_3", "sit-itc-opplugin"));
            }
        }
        String email = dynamicObject.getString("email");
        email = email.replaceAll(" ", "");
        dynamicObject.set("email", email);
        if ((!StringUtils.isEmpty(email)) && !kd.bos.dataentity.utils.StringUtils.isEmail(email)) {
            this.addMessage(dataEntity, ResManager.loadKDString("邮箱格式不正确。", "TaxPersonSaveValidator_15", "sit-itc-opplugin"));
        }
        String regpermresId = dynamicObject.getString("regpermres.id");
        String regpermresCityId = dynamicObject.getString("regpermrescity.id");
        String regpermresCountyId = dynamicObject.getString("regpermrescounty.id");
        String regpermresInfo = dynamicObject.getString("regpermresinfo");

        // A province or city without a detailed address fails here, and a detailed address without
        // both province and city fails in the next check. For example, city plus detail but no
        // province fails only the second check.
        if ((!HRStringUtils.isEmpty(regpermresId) || !HRStringUtils.isEmpty(regpermresCityId)) && HRStringUtils.isEmpty(regpermresInfo)) {
            this.addMessage(dataEntity, ResManager.loadKDString("请填写户籍所在地（详细地址）。", "TaxPersonSaveValidator_2", "sit-itc-opplugin"));
        }
        if (!HRStringUtils.isEmpty(regpermresInfo) && (HRStringUtils.isEmpty(regpermresId) || HRStringUtils.isEmpty(regpermresCityId))) {
            this.addMessage(dataEntity, ResManager.loadKDString("请填写户籍所在地（省）、户籍所在地（市）。", "TaxPersonSaveValidator_3", "sit-itc-opplugin"));
        }
        // Consistency is checked only when both province and city are set. The province must sit
        // at the level TaxFileServiceHelper gives for regpermres and must belong to China. The
        // city's parent must be the province, and a county, if set, must have the city as its
        // parent.
        if (!HRStringUtils.isEmpty(regpermresId) && !HRStringUtils.isEmpty(regpermresCityId)) {
            int level = TaxFileServiceHelper.getLevelByField("regpermres");
            int regpermresLevel = dynamicObject.getInt("regpermres.level");
            long countryId = dynamicObject.getLong("regpermres.country.id");
            boolean belongsToChina = TaxFileServiceHelper.validateIsBelongToChina("regpermres", countryId);
            if (!belongsToChina) {
                this.addMessage(dataEntity, ResManager.loadKDString("户籍所在地（省）填写错误，请填写中国的行政区划信息。", "TaxPersonSaveValidator_13", "sit-itc-opplugin"));
            }

            if (level != regpermresLevel) {
                this.addMessage(dataEntity, ResManager.loadKDString("户籍所在地（省）有误。", "TaxPersonSaveValidator_7", "sit-itc-opplugin"));
            }

            String regpermresCityParentId = dynamicObject.getString("regpermrescity.parent.id");
            if (!HRStringUtils.equals(regpermresId, regpermresCityParentId)) {
                this.addMessage(dataEntity, ResManager.loadKDString("户籍所在地（省）与户籍所在地（市）不匹配。", "TaxPersonSaveValidator_8", "sit-itc-opplugin"));
            }

            // The county is optional; an empty county skips its parent check.
            if (!HRStringUtils.isEmpty(regpermresCountyId)) {
                String regpermresCountyParentId = dynamicObject.getString("regpermrescounty.parent.id");
                if (!HRStringUtils.equals(regpermresCityId, regpermresCountyParentId)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("户籍所在地（市）与户籍所在地（区县）不匹配。", "TaxPersonSaveValidator_9", "sit-itc-opplugin"));
                }
            }
        }

        // The habitual residence follows the same rules as the registered residence, each with its
        // own messages.
        String habitresId = dynamicObject.getString("habitres.id");
        String habitresCityId = dynamicObject.getString("habitrescity.id");
        String habitresCountyId = dynamicObject.getString("habitrescounty.id");
        String habitresInfo = dynamicObject.getString("habitresinfo");
        if ((!HRStringUtils.isEmpty(habitresId) || !HRStringUtils.isEmpty(habitresCityId)) && HRStringUtils.isEmpty(habitresInfo)) {
            this.addMessage(dataEntity, ResManager.loadKDString("请填写经常居住地（详细地址）。", "TaxPersonSaveValidator_4", "sit-itc-opplugin"));
        }

        if (!HRStringUtils.isEmpty(habitresInfo) && (HRStringUtils.isEmpty(habitresId) || HRStringUtils.isEmpty(habitresCityId))) {
            this.addMessage(dataEntity, ResManager.loadKDString("请填写经常居住地（省）、经常居住地（市）。", "TaxPersonSaveValidator_5", "sit-itc-opplugin"));
        }
        if (!HRStringUtils.isEmpty(habitresId) && !HRStringUtils.isEmpty(habitresCityId)) {
            int level = TaxFileServiceHelper.getLevelByField("habitres");
            int habitresLevel = dynamicObject.getInt("habitres.level");
            long countryId = dynamicObject.getLong("habitres.country.id");
            boolean belongsToChina = TaxFileServiceHelper.validateIsBelongToChina("habitres", countryId);
            if (!belongsToChina) {
                this.addMessage(dataEntity, ResManager.loadKDString("经常居住地（省）填写错误，请填写中国的行政区划信息。", "TaxPersonSaveValidator_14", "sit-itc-opplugin"));
            }

            if (level != habitresLevel) {
                this.addMessage(dataEntity, ResManager.loadKDString("经常居住地（省）有误。", "TaxPersonSaveValidator_10", "sit-itc-opplugin"));
            }

            String habitresCityParentId = dynamicObject.getString("habitrescity.parent.id");
            if (!HRStringUtils.equals(habitresId, habitresCityParentId)) {
                this.addMessage(dataEntity, ResManager.loadKDString("经常居住地（省）与经常居住地（市）不匹配。", "TaxPersonSaveValidator_11", "sit-itc-opplugin"));
            }

            if (!HRStringUtils.isEmpty(habitresCountyId)) {
                String habitresCountyParentId = dynamicObject.getString("habitrescounty.parent.id");
                if (!HRStringUtils.equals(habitresCityId, habitresCountyParentId)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("经常居住地（市）与经常居住地（区县）不匹配。", "TaxPersonSaveValidator_12", "sit-itc-opplugin"));
                }
            }
        }

        //证件类型为IDENTITY_1010且证件号码不为空时，将证件号码写入纳税人识别号
        if (personIdType != null) {
            // Any other credential type, or a blank number, leaves taxpayernum as it was.
            if (CredentialsTypeEnum.IDENTITY_1010.match(personIdType)) {
                if(StringUtils.isNotBlank(personIdNumber)){
                    dynamicObject.set("taxpayernum",personIdNumber);
                }
            }
        }
    }

}

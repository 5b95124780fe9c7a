/*
 * Checks the special tax-reduction fields (disability, martyrs-family, old-and-lonely) on records
 * tied to a tax file before save, unless the operation's action option is "2". dealData looks up
 * the earliest effective date of every tax file in one batch and falls back to the file's own bsed
 * when a file has none. validateFields then checks that record against that date. Each rule that
 * is broken adds its own error, and bsled is cleared on every record that gets checked.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Arrays;
import java.util.Date;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

public class SpecialInfoSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SpecialInfoSaveValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        this.effectLogger.start("SpecialInfoSaveValidator validate");
        this.dealData();
        this.effectLogger.end("SpecialInfoSaveValidator validate");
    }

    private void dealData() {
        OperateOption option = this.getOption();
        String act = option.getVariableValue("action", "");
        // Action "2" skips every check here and also leaves bsled untouched.
        if(StringUtils.equals(act,"2")){
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Collecting into a set removes duplicate file ids, so several records on one file share a
        // single lookup.
        Set<Long> boids = Arrays.stream(dataEntities).map(k -> k.getDataEntity().getLong("taxfile.id")).collect(Collectors.toSet());
        Map<Long, Date> taxFileFirstEffectRecords = SitCommonServiceHelper.getTaxFileFirstEffectRecords(boids);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Date date = taxFileFirstEffectRecords.get(dataEntity.getDataEntity().getLong("taxfile.id"));
            // This file has no earliest-effect record, so its own bsed becomes the lower bound for
            // the date-order check.
            if (date == null) {
                date = dataEntity.getDataEntity().getDate("taxfile.bsed");
            }
            this.validateFields(dataEntity, date);
        }
    }

    private void validateFields(ExtendedDataEntity dataEntity,Date bsed) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String disabilityStr = dynamicObject.getString("disability");
        String martyrsFamilyStr = dynamicObject.getString("martyrsfamily");
        String oldAndLoneyStr = dynamicObject.getString("oldandloney");
        // A flag counts as yes only when it is exactly "1". Any other non-blank value counts as
        // no, but still counts as filled for the date check below.
        boolean disability = kd.bos.dataentity.utils.StringUtils.equals("1", disabilityStr);
        boolean martyrsFamily = kd.bos.dataentity.utils.StringUtils.equals("1", martyrsFamilyStr);
        String disabilityNum = dynamicObject.getString("disabilitynum");
        String martyrsfamilyNum = dynamicObject.getString("martyrsfamilynum");
        Date bred = dynamicObject.getDate("bsed");

        // Any filled flag or certificate number makes the record's own effective date mandatory.
        // For example, disability "0" with no date fails here.
        if((kd.bos.dataentity.utils.StringUtils.isNotBlank(disabilityStr) ||
                kd.bos.dataentity.utils.StringUtils.isNotBlank(martyrsFamilyStr) ||
                kd.bos.dataentity.utils.StringUtils.isNotBlank(oldAndLoneyStr) ||
                !HRStringUtils.isEmpty(disabilityNum) ||
                !HRStringUtils.isEmpty(martyrsfamilyNum)) && null == bred){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“生效日期”。", "SpecialInfoSaveValidator_0", "sit-itc-opplugin"));
        }

        // Disability "1" needs a certificate number, and the next check forbids a number
        // otherwise, so the flag and the number must agree both ways.
        if (disability && HRStringUtils.isEmpty(disabilityNum)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“残疾证号”。", "SpecialInfoSaveValidator_1", "sit-itc-opplugin"));
        }
        if (!disability && !HRStringUtils.isEmpty(disabilityNum)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当“是否残疾”为否时，不允许录入残疾证号。", "SpecialInfoSaveValidator_4", "sit-itc-opplugin"));
        }
        if (!martyrsFamily && !HRStringUtils.isEmpty(martyrsfamilyNum)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当“是否烈属”为否时，不允许录入烈属证号。", "SpecialInfoSaveValidator_5", "sit-itc-opplugin"));
        }
        // When all three flags and the martyrs-family number are empty, an error is added either
        // way. If a date was given, the message asks for the info to be completed; if not, it asks
        // for the info to be maintained.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(disabilityStr) &&
                kd.bos.dataentity.utils.StringUtils.isEmpty(martyrsFamilyStr) &&
                kd.bos.dataentity.utils.StringUtils.isEmpty(oldAndLoneyStr) &&
                kd.bos.dataentity.utils.StringUtils.isEmpty(martyrsfamilyNum)) {
            if(bred != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请将“其他减免税信息”补充完整。", "SpecialInfoSaveValidator_3", "sit-itc-opplugin"));
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请维护“其他减免税信息“。", "SpecialInfoSaveValidator_106", "sit-itc-opplugin"));
            }
        }
        // A src value ending in "SYNAPI", in any case, exempts the record from the date-order
        // check below.
        OperateOption operateOption=this.getOption();
        String src=operateOption.getVariableValue("src","");
        //生效日取档案最早一条记录的生效日期，接口同步过来的数据不校验
        if(bred != null && bred.before(bsed) && !kd.bos.dataentity.utils.StringUtils.endsWithIgnoreCase(src, "SYNAPI")){
            // Example: a file's earliest date of 1 March and a record date of 15 February gives
            // this error. An equal date passes, because before is strict.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("其他减免税信息的生效日期不能早于档案的最早生效日期。", "SpecialInfoSaveValidator_2", "sit-itc-opplugin"));
        }
        dynamicObject.set("bsled", null);
    }
}

/*
 * Checks the bank card records of tax files as they are saved, unless the action option is "2".
 * The tax file ids of all entities are gathered first, so SitCommonServiceHelper fetches the
 * first-effect dates for the whole batch in one call. Each entity is then checked against its tax
 * file's date. The account number and bank must be filled, and the card's bsed may not fall before
 * that date unless the src option ends with SYNAPI. Every checked entity has bsled set to null
 * afterwards, whether or not it received errors.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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

/**
 * Save-time checks on a tax file's bank card info. Each failed rule adds its own error, so one
 * entity can collect several messages.
 */
public class BankCardSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(BankCardSaveValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        this.effectLogger.start("BankCardSaveValidator validate");
        this.dealData();
        this.effectLogger.end("BankCardSaveValidator validate");
    }

    private void dealData() {
        // Action "2" skips every check, including the clearing of bsled at the end.
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The ids go into a Set, so a tax file shared by several entities is queried only once.
        Set<Long> boids = Arrays.stream(dataEntities).map(k -> k.getDataEntity().getLong("taxfile.id")).collect(Collectors.toSet());
        Map<Long, Date> taxFileFirstEffectRecords = SitCommonServiceHelper.getTaxFileFirstEffectRecords(boids);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Date date = taxFileFirstEffectRecords.get(dataEntity.getDataEntity().getLong("taxfile.id"));
            // Without a first-effect record, the tax file's own bsed is the lower bound.
            if (date == null) {
                date = dataEntity.getDataEntity().getDate("taxfile.bsed");
            }
            this.validateFields(dataEntity, date);
        }
    }

    private void validateFields(ExtendedDataEntity dataEntity, Date bsed) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        if (HRStringUtils.isEmpty(dynamicObject.getString("bankcardnum"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“银行账号”。", "BankCardSaveValidator_0", "sit-itc-opplugin"));
        }
        if (HRStringUtils.isEmpty(dynamicObject.getString("bank"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“开户银行”。", "BankCardSaveValidator_2", "sit-itc-opplugin"));
        }

        // bred holds the card's own bsed field, while the parameter bsed is the tax file's lower
        // bound chosen in dealData.
        Date bred = dynamicObject.getDate("bsed");
        // A missing src defaults to an empty string, which cannot end with SYNAPI, so the date
        // check applies.
        String src = this.getOption().getVariableValue("src", "");
        //生效日不能早于档案最早一条记录的生效日期，接口同步过来的数据不校验
        if (bred != null && bsed != null && bred.before(bsed) && !kd.bos.dataentity.utils.StringUtils.endsWithIgnoreCase(src, "SYNAPI")) {
            // before is strict, so a card starting on the same day as the lower bound passes and
            // one starting a day earlier fails; a null on either side skips the check.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("银行卡信息的生效日期不能早于档案的最早生效日期。", "BankCardSaveValidator_3", "sit-itc-opplugin"));
        }
        dynamicObject.set("bsled", null);
    }
}

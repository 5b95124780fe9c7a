/*
 * Checks shareholder investor records before save, unless the option "action" is "2". Each record
 * needs a duty or a nonzero investment total or ratio, and a positive total needs a ratio from 0
 * to 100. Checks don't stop early, so one record can collect several errors.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

public class InvestorSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(InvestorSaveValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    @Override
    public void validate() {
        effectLogger.start("InvestorSaveValidator validate");
        dealData();
        effectLogger.end("InvestorSaveValidator validate");
    }

    private void dealData() {
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateFields(dataEntity);
        }
    }

    private void validateFields(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        BigDecimal investTotal = dynamicObject.getBigDecimal("investtotal");
        BigDecimal investRatio = dynamicObject.getBigDecimal("investratio");
        Object duty = dynamicObject.get("duty");
        // The error is raised only when all three are empty: duty is null and both amounts compare
        // equal to zero, so 0.00 also counts as zero.
        if (duty == null && investTotal.compareTo(BigDecimal.ZERO) == 0 && investRatio.compareTo(BigDecimal.ZERO) == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请维护“股东投资者信息”。", "InvestorSaveValidator_2", "sit-itc-opplugin"));
        }

        // Rounded half up to two places and written back to the entity. For example, 12.345
        // becomes 12.35, while 12.3 is left unchanged.
        if (investTotal.scale() > 2) {
            dynamicObject.set("investtotal", investTotal.setScale(2, RoundingMode.HALF_UP));
        }

        // The ratio is checked only for a positive total; with a zero total any ratio passes here.
        if (investTotal.compareTo(BigDecimal.ZERO) > 0) {
            if (investRatio.compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“个人投资比例（%）”。", "InvestorSaveValidator_1", "sit-itc-opplugin"));
            } else if (investRatio.signum() < 0 || investRatio.divide(BigDecimal.valueOf(100L)).compareTo(BigDecimal.ONE) > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写0~100的数字。", "InvestorSaveValidator_5", "sit-itc-opplugin"));
            }
        }

    }
}

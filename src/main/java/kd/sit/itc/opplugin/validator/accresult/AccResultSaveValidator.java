/*
 * Checks each accumulated result before save. A result without a tax file gets only the
 * missing-file error. Otherwise tax status, tax unit and region are checked independently, so one
 * entity can collect up to three errors.
 */
package kd.sit.itc.opplugin.validator.accresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 累计结果保存校验：档案须计税、有纳税单位，且个税管理属地为累计器的国家或地区
 */
public class AccResultSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject accResult = dataEntity.getDataEntity();
            if (accResult.getDynamicObject("taxfile") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“个税档案”。", "AccResultSaveValidator_0", "sit-itc-opplugin"));
                continue;
            }
            // Each failed rule adds its own message.
            if (!"1".equals(accResult.getString("taxfile.taxstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("个税档案未计税，不允许保存累计结果。", "AccResultSaveValidator_1", "sit-itc-opplugin"));
            }
            if (accResult.getLong("taxfile.taxunit.id") == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("个税档案未填写纳税单位，不允许保存累计结果。", "AccResultSaveValidator_2", "sit-itc-opplugin"));
            }
            long taxRegionId = accResult.getLong("taxfile.taxregion.id");
            // A missing region (id 0) fails even when the accumulator also has no country, since 0
            // would otherwise equal 0.
            if (taxRegionId == 0 || taxRegionId != accResult.getLong("accumulator.country.id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("个税档案的个税管理属地与累计器的国家或地区不一致。", "AccResultSaveValidator_3", "sit-itc-opplugin"));
            }
        }
    }
}

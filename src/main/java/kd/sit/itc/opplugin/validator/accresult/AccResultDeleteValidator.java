/*
 * Rejects deletion of accumulated results whose instancenum is positive, adding one error per such
 * entity that names its tax file number and accumulator name. Results with a count of zero or less
 * pass.
 */
package kd.sit.itc.opplugin.validator.accresult;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 累计结果删除校验：已被计算实例引用的累计结果不允许删除
 */
public class AccResultDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject accResult = dataEntity.getDataEntity();
            if (accResult.getInt("instancenum") > 0) {
                String msg = ResManager.loadKDString("个税档案“{0}”的累计器“{1}”的累计结果已被计算实例引用，不允许删除。", "AccResultDeleteValidator_0", "sit-itc-opplugin");
                // MessageFormat fills {0} and {1} in the localized text with the tax file number
                // and accumulator name.
                this.addErrorMessage(dataEntity, MessageFormat.format(msg, accResult.getString("taxfile.number"), accResult.getString("accumulator.name")));
            }
        }
    }
}

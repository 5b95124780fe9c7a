/*
 * Blocks deletion of tax tasks that a helper reports as in use. All selected tasks go to
 * TaxTaskCheckTypeHelper.checkInfoOfTaskList in one call, which returns a check type per task id.
 * Any task with a non-null type gets a fatal error naming that type's description.
 */
package kd.sit.itc.opplugin.validator.taxtask;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.itc.business.taxtask.TaxTaskCheckTypeHelper;
import kd.sit.sitbp.common.enums.TaxTaskCheckTypeEnum;

/**
 * 删除个税任务校验器
 */
public class TaxTaskDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> taxTasks = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, TaxTaskCheckTypeEnum> checkResultMap = TaxTaskCheckTypeHelper.checkInfoOfTaskList(taxTasks);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            long taskId = dataEntity.getDataEntity().getLong("id");
            TaxTaskCheckTypeEnum typeEnum = checkResultMap.get(taskId);
            // A task id missing from the map, or mapped to null, may be deleted.
            if (typeEnum != null) {
                String msg = ResManager.loadKDString("个税任务{0}，不允许删除。", "TaxTaskDeleteValidator_0", "sit-itc-opplugin");
                // MessageFormat puts the check type's description into the {0} of the loaded
                // message.
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(msg, typeEnum.getI18nParam().getDescription()));
            }
        }
    }
}

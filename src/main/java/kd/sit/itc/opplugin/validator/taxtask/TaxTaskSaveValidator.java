/*
 * On save, checks that each tax category entry of a LOCAL_CAL tax task has a calculation rule.
 * Tasks of any other type, or with an empty entry collection, pass without checks. Every entry
 * with a null calrulebo adds its own fatal error naming the category, so one task can receive
 * several messages.
 */
package kd.sit.itc.opplugin.validator.taxtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;

/**
 * 保存时，校验 LOCAL_CAL 类型个税任务的个税种类是否配置了计算规则
 */
public class TaxTaskSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 数据校验
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxTaskDy = dataEntity.getDataEntity();
            // 仅校验 LOCAL_CAL 类型的个税任务
            String taxTaskType = taxTaskDy.getString("taxtasktype");
            if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType)) {
                DynamicObjectCollection taxCategoryEntries = taxTaskDy.getDynamicObjectCollection("taxtaskcatgentry");
                for (DynamicObject taxCategoryEntry : taxCategoryEntries) {
                    DynamicObject calRuleBoDy = taxCategoryEntry.getDynamicObject("calrulebo");
                    // 个税计算规则是否为空
                    if (calRuleBoDy == null) {
                        String taxCategoryName = taxCategoryEntry.getString("taxcategory.name");
                        // The category name is passed as the argument that fills {0} in the loaded
                        // message.
                        String msg = ResManager.loadKDString("{0}的个税种类没有计算规则。", "TaxTaskSaveValidator_0", "sit-itc-opplugin", taxCategoryName);
                        this.addFatalErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

}

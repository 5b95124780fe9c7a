/*
 * Fills defaults on tax files that were not loaded from the database. boid is set to the file's
 * own id, status to "A", and bsled to a fixed parsed value. Loaded files are left unchanged, and
 * no error is ever added.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.login.utils.DateUtils;

public class TaxFileImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFileBill = dataEntity.getDataEntity();
            // getFromDatabase is false only for new records, so existing records keep their stored
            // values.
            if (!taxFileBill.getDataEntityState().getFromDatabase()) {
                // 新增情况给默认值
                taxFileBill.set("boid", taxFileBill.getLong("id"));
                taxFileBill.set("status", "A");
                taxFileBill.set("bsled", DateUtils.parseDate("2999-12-31"));
            }
        }

    }
}

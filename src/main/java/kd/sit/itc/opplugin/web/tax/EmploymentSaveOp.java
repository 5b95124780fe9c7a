/*
 * Handles saving of employment records. The loaded fields are filled from the tax-file info
 * service mappings for "itc_employment". That entity number is also stored in the option variable
 * "entityNumber" before the save validator is added.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.EmploymentSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;

/**
 * @description 任免职情况信息保存操作
 */
public class EmploymentSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        TaxFileInfoService taxFileInfoService = TaxFileInfoServiceFactory.byEntityNumber("itc_employment");
        fieldKeys.addAll(taxFileInfoService.propMappings().values());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The variable is set before the validator is added, so it is already on the option when
        // the validator is created.
        getOption().setVariableValue("entityNumber", "itc_employment");
        args.addValidator(new EmploymentSaveValidator());
    }

}

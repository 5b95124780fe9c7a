/*
 * Handles saving of investor records. Every value of the tax-file info service mappings for
 * "itc_investor" is added to the loaded fields. "itc_investor" is also put into the option
 * variable "entityNumber" ahead of registering the save validator.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.InvestorSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;

/**
 * @description 投资方信息保存操作
 */
public class InvestorSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        TaxFileInfoService taxFileInfoService =
                TaxFileInfoServiceFactory.byEntityNumber("itc_investor");
        fieldKeys.addAll(taxFileInfoService.propMappings().values());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The entity number is kept on the operation option, where the validator can read it.
        getOption().setVariableValue("entityNumber", "itc_investor");
        args.addValidator(new InvestorSaveValidator());
    }

}

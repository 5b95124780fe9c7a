/*
 * Handles saving of bank card records. The loaded fields come from the property mappings of the
 * tax-file info service for "itc_bankcard". The same entity number is stored in the operation
 * option as "entityNumber" before the save validator is registered.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.BankCardSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;

/**
 * @description 银行卡信息保存操作
 */
public class BankCardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        TaxFileInfoService taxFileInfoService =
                TaxFileInfoServiceFactory.byEntityNumber("itc_bankcard");
        // 填充主合参表字段
        fieldKeys.addAll(taxFileInfoService.propMappings().values());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        getOption().setVariableValue("entityNumber", "itc_bankcard");
        args.addValidator(new BankCardSaveValidator());
    }

}

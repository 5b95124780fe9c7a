/*
 * Handles importing of tax files. It stores "2" in the ITCFILE_ACTIONWAY option variable and then
 * registers the import validator.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileImportValidator;

public class TaxFileImportOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        getOption().setVariableValue("ITCFILE_ACTIONWAY","2");
        args.addValidator(new TaxFileImportValidator());
    }
}

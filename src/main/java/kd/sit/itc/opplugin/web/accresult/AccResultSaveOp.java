/*
 * Handles saving of accumulated results. It adds the tax file status, region and tax unit id, plus
 * the accumulator country, to the loaded fields, then registers the save validator.
 */
package kd.sit.itc.opplugin.web.accresult;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.itc.opplugin.validator.accresult.AccResultSaveValidator;

/**
 * @description 累计结果
 */
public class AccResultSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        // Dotted keys load properties of the referenced tax file and accumulator along with each
        // result.
        fieldKeys.add("taxfile.taxstatus");
        fieldKeys.add("taxfile.taxregion");
        fieldKeys.add("taxfile.taxunit.id");
        fieldKeys.add("accumulator.country");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 保存校验器
        args.addValidator(new AccResultSaveValidator());
    }
}

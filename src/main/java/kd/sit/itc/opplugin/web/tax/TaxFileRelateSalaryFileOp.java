/*
 * Handles linking tax files to salary files. It loads person, status and boid, registers one
 * validator, and overrides the post-transaction step with an empty body, so this plugin adds no
 * work after the transaction.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileRelateSalaryFileValidator;

/**
 * @description 档案关联薪资档案
 */
public class TaxFileRelateSalaryFileOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 填充主合参表字段
        fieldKeys.add("person");
        fieldKeys.add("status");
        // 增加物态主子表单据关联字段
        fieldKeys.add("boid");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxFileRelateSalaryFileValidator());
    }

    /**
     * Empty override that does not call the base implementation.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args){
    }

}

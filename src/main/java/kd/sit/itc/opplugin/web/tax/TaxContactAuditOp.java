/*
 * Handles auditing of tax contact records. It only registers its validator; it loads no extra
 * fields and has no post-transaction step.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.TaxContactAuditValidator;

/**
 * @description 对接信息审批操作
 */
public class TaxContactAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 审批操作校验器
        args.addValidator(new TaxContactAuditValidator());
    }
}

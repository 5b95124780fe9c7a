/*
 * When the validate option is yes, this plugin cancels the operation before its transaction runs.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 仅判断是否可提交操作
 */
public class TaxFileValidateOnlyOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String validate = this.getOption().getVariableValue("validate", "0");
        // 仅验证，不真正执行提交操作
        if (YesOrNoEnum.isYes(validate)) {
            // Cancelling here stops the transaction, so only the validation runs.
            args.setCancel(true);
        }
    }
}

/*
 * Runs before the operation transaction. It reads the "action" option variable with an empty
 * default, logs it with the entity type name, and cancels the operation when the value is "1".
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class TaxFileCommonImportOp extends AbstractOperationServicePlugIn {

    private static final Log logger=LogFactory.getLog(TaxFileCommonImportOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String action = getOption().getVariableValue("action", "");
        logger.info("by abc TaxFileCommonImportOp beforeExecuteOperationTransaction {}, action = {} ", args.getDataEntities()[0].getDataEntityType().getName(), action);
        // Any other value, including the default, lets the operation continue.
        if (StringUtils.equals(action, "1")) {
            args.setCancel(true);
        }
    }
}

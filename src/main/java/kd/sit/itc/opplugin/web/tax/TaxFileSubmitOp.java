/*
 * Submit plugin for personal tax files. It loads the mapped itc_taxfile properties plus bsled and
 * status, and validates sub-info with TaxFileSubInfoValidator. After the transaction it runs the
 * sub-info operations, passing the same TaxFileOpContext that the validator received.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSubInfoValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * 人员信息-个税档案提交事件
 */
public class TaxFileSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(TaxFileSubmitOp.class);

    /**
     * The same instance is given to the validator and to invokeSubInfoOp.
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_taxfile");
        fieldKeys.addAll(infoService.propMappings().values());
        fieldKeys.add("bsled");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxFileSubInfoValidator(this.taxFileOpContext));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Measured before the superclass call, so the logged time also covers that call.
        long startTime = System.currentTimeMillis();
        super.endOperationTransaction(args);

        // 调用子集变更业务
        TaxFileInfoServiceFactory.invokeSubInfoOp(args.getDataEntities(), this.taxFileOpContext);
        LOGGER.info("TaxFileSubmitOp.endOperationTransaction use time:{}", System.currentTimeMillis() - startTime);
    }
}

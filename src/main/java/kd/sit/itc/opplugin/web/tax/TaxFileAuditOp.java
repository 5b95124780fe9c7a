/*
 * Handles auditing of tax files. It loads the mapped fields plus bsled, status and declarestatus,
 * and registers a sub-info validator and an audit validator that share one TaxFileOpContext. After
 * the transaction, the entities and that same context go to invokeSubInfoOp. Files whose data
 * status is effecting or to-effect and whose tax status is "1" then have a personal certificate
 * applied for. Each downstream call is timed and its duration logged.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileAuditValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSubInfoValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * @description 税务档案审批操作
 */
public class TaxFileAuditOp extends AbstractOperationServicePlugIn {

    protected static final Log LOGGER = LogFactory.getLog(TaxFileAuditOp.class);

    /**
     * A single instance is given to both validators and later to invokeSubInfoOp, so whatever the
     * validators record reaches the post-transaction step only through this shared object.
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        TaxFileInfoService taxFileInfoService =
                TaxFileInfoServiceFactory.byEntityNumber("itc_taxfile");

        // 填充主合参表字段
        fieldKeys.addAll(taxFileInfoService.propMappings().values());
        // 增加搭建物理主合参表单据的必须字段
        fieldKeys.add("bsled");
        // These fields are loaded in addition to the service's mapped keys.
        fieldKeys.add("status");
        fieldKeys.add("declarestatus");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxFileSubInfoValidator(taxFileOpContext));
        args.addValidator(new TaxFileAuditValidator(taxFileOpContext));
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] taxFiles = args.getDataEntities();
        // A null array ends the step early. An empty array still reaches invokeSubInfoOp and
        // yields an empty id list, so no certificate call is made.
        if (taxFiles == null) {
            return;
        }
        // startTime is reset before the certificate call, so each log line shows only the
        // milliseconds of its own call.
        long startTime = System.currentTimeMillis();
        TaxFileInfoServiceFactory.invokeSubInfoOp(taxFiles, taxFileOpContext);
        LOGGER.info("TaxFileInfoServiceFactory.invokeSubInfoOp use time:{}", System.currentTimeMillis() - startTime);

        //再申请证书
        List<Long> taxFileIds = Arrays.stream(taxFiles).filter(taxfile -> (DataStatusEnum.EFFECTING.getCode().equals(taxfile.get("datastatus")) ||
                DataStatusEnum.TO_EFFECT.getCode().equals(taxfile.get("datastatus"))) &&
                        "1".equals(taxfile.getString("taxstatus"))).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The two data statuses are grouped before the &&. A file qualifies when its data status
        // is EFFECTING or TO_EFFECT and its tax status is "1". For example, EFFECTING with tax
        // status "0" is not included, and neither is TO_EFFECT with "0".
        if (!CollectionUtils.isEmpty(taxFileIds)) {
            startTime = System.currentTimeMillis();
            // This is reached only when at least one file passed the filter above.
            TaxFileServiceHelper.applyPersonCert(taxFileIds);
            LOGGER.info("TaxFileServiceHelper.applyPersonCert use time:{}", System.currentTimeMillis() - startTime);
        }
    }

}

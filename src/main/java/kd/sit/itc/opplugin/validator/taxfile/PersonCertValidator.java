/*
 * Blocks saving tax-file records whose person fails the certificate check for the China app.
 * Person index ids of all records are sent in one verifyCertForApply call. Each record whose id is
 * in "failList" then gets the shared message as a fatal error, and an optional warning text is
 * handed back through the option "showWarningTip".
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;

public class PersonCertValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(PersonCertValidator.class);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty or null batch returns before the app lookup and certificate query.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        validateTaxFileImportCert(dataEntities);
    }

    private void validateTaxFileImportCert(ExtendedDataEntity[] dataEntities) {
        // One id per record in record order, duplicates included.
        List<Long> pIds = new ArrayList<>(dataEntities.length);
        // 获取人员ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
            pIds.add(pid);
        }
        //校验证书
        DynamicObject appInfo = SITCertCommonHelper.queryAppInfoByCountryId(TaxFileConstants.CHINA_ID);
        // The app is found by the China country id, and its "app.id" is checked against entity
        // "itc_taxfile".
        Map<String, Object> verifyResult = SITCertCommonHelper.verifyCertForApply(appInfo.getString("app.id"),"itc_taxfile",pIds);
        Set<Long> failList = (Set<Long>) verifyResult.get("failList");
        String message = (String) verifyResult.get("message");
        //加入到校验错误信息中
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
            // Every failing record gets the same message from the result; a null or empty failList
            // adds no errors.
            if(!CollectionUtils.isEmpty(failList) && failList.contains(pid)){
                LOGGER.info("[cert]:validateSalaryfileImportCert cert fail,pid={}",pid );
                this.addFatalErrorMessage(dataEntity, message);
            }

        }

        Map<String,String> checkCountMap = (Map<String,String>) verifyResult.get("msg");
        // The flag is compared as the literal string "true"; any other value leaves the option
        // unset.
        if ("true".equals(checkCountMap.get("showMessage"))) {
            this.getOption().setVariableValue("showWarningTip",checkCountMap.get("message"));
        }
    }


}

/*
 * Initializes each selected tax settlement basic data record inside the operation transaction by
 * passing it to TaxTaskGuideOpEnum.initStatus; no extra fields or validators are requested.
 */
package kd.sit.itc.opplugin.web.taxdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;

/**
 * @Description: 汇算基础数据-初始化
 */
public class TaxDataInitOp extends AbstractOperationServicePlugIn {


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject data : dataEntities) {
            TaxTaskGuideOpEnum.initStatus(data);
        }
    }
}

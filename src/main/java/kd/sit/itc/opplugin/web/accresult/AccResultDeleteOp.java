/*
 * Handles deletion of accumulated results. The framework is asked to load the tax file number,
 * accumulator name and instance number, and a delete validator is registered. Once the transaction
 * ends, the accumulated detail rows linked to the deleted results are removed by result id.
 */
package kd.sit.itc.opplugin.web.accresult;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.itc.business.accresult.AccResultHelper;
import kd.sit.itc.opplugin.validator.accresult.AccResultDeleteValidator;

/**
 * @description 累计结果删除操作
 */
public class AccResultDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // The added keys extend the fields loaded onto each data entity, so the validator and the
        // later steps can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("taxfile.number");
        fieldKeys.add("accumulator.name");
        fieldKeys.add("instancenum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 删除操作校验器
        args.addValidator(new AccResultDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dys = args.getDataEntities();
        //清除累计结果关联的累计明细数据
        Set<Long> accResultIds = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        AccResultHelper.deleteAccDetailByAccResultIds(accResultIds);

    }
}

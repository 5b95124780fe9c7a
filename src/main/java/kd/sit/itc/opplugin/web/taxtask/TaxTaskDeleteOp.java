/*
 * Deletes settlement tasks together with their dependent data. The fields taxperiod and
 * isexisttaxrecord are loaded onto the entities that TaxTaskDeleteValidator receives. In
 * endOperationTransaction, the ids of the deleted tasks drive three deletes in a fixed order: task
 * snapshots, then declare records, then basic data.
 */
package kd.sit.itc.opplugin.web.taxtask;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.opplugin.validator.taxtask.TaxTaskDeleteValidator;

/**
 * @Description: 汇算任务-删除
 */
public class TaxTaskDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxperiod");
        fieldKeys.add("isexisttaxrecord");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxTaskDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Collecting into a set drops duplicate ids, so one in filter covers every task in the
        // batch.
        Set<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // 汇算任务快照
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtasksnapshot");
        // The same filter is used again for the basic data, since snapshots and basic data both
        // point to the task through taxtask.id.
        QFilter filter = new QFilter("taxtask.id", QCP.in, ids);
        helper.deleteByFilter(new QFilter[]{filter});
        // 提报记录
        HRBaseServiceHelper declareHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        // Declare records have no direct task link. They are matched through the basic data they
        // reference, following taxdatabasicid to taxtask, so they go before the basic data.
        QFilter declareFilter = new QFilter("taxdatabasicid.taxtask.id", QCP.in, ids);
        declareHelper.deleteByFilter(new QFilter[]{declareFilter});
        // 汇算基础数据
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // If this ran before the declare record delete, that filter could no longer reach the
        // records through taxdatabasicid and they would remain.
        taxDataBasicHelper.deleteByFilter(new QFilter[]{filter});
    }
}

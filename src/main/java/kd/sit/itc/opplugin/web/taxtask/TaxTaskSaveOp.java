/*
 * Saves settlement tasks and keeps derived data in step. Before the transaction, each task's
 * taxunitcol collection is rebuilt from the tax units in its taxtaskunitentry rows. At transaction
 * start, TaxTaskServiceHelper.clearCache is called for each task id. At transaction end, the tasks
 * are queried again with their category entries and passed to createTaxTaskSnapshot.
 */
package kd.sit.itc.opplugin.web.taxtask;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.opplugin.validator.taxtask.TaxTaskSaveValidator;

/**
 * @description 保存汇算任务
 */
public class TaxTaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These add the category entries and task type to the loaded fields, on top of what the
        // platform loads for the save.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxtaskcatgentry");
        fieldKeys.add("taxtasktype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxTaskSaveValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("taxtaskunitentry");
            DynamicObjectCollection taxUnitDys = dynamicObject.getDynamicObjectCollection("taxunitcol");
            // The collection is emptied first, so it ends up holding exactly the entry rows'
            // units. For example, if the entry holds units A and B and the collection held A and
            // C, the result is A and B.
            taxUnitDys.clear();
            for (DynamicObject entity : entryEntity) {
                DynamicObject taxUnitDy = entity.getDynamicObject("taxunit");
                DynamicObject dy = taxUnitDys.addNew();
                // Each new row stores the referenced tax unit's id in fbasedataid_id, so each
                // entry row yields one row in the collection.
                dy.set("fbasedataid_id", taxUnitDy.getLong("id"));
            }
            // The rebuilt collection is set back on the task so that the save writes it.
            dynamicObject.set("taxunitcol", taxUnitDys);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");
            TaxTaskServiceHelper.clearCache(id);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Using a set means a task that appears twice is queried and snapshotted only once.
        Set<Long> ids = Arrays.asList(dataEntities).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        QFilter filter = new QFilter("id", QCP.in, ids);
        // The query reads the stored tasks instead of the in-memory entities and loads only the id
        // plus each category entry's taxcategory and taxdatanum for the snapshot.
        DynamicObject[] currDys = helper.query("id,taxtaskcatgentry.taxcategory,taxtaskcatgentry.taxdatanum", new QFilter[]{filter});
        TaxTaskServiceHelper.createTaxTaskSnapshot(currDys);
    }
}

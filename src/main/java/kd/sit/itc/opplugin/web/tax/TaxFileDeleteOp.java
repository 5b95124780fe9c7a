/*
 * Handles deletion of tax files. Files not reported as failed by the shared TaxFileOpContext are
 * split by status. Status "A" files are deleted outright, with their numbers recycled through the
 * code rule service before deleteTaxFiles runs. All other files are abandoned through
 * abandonTaxFiles, then have their personal certificates released. A failed result from either
 * service throws a KDBizException carrying its message.
 */
package kd.sit.itc.opplugin.web.tax;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileDeleteValidator;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * @description 税务档案删除操作
 */
public class TaxFileDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * The validator receives this context, and the post-transaction loop skips every id that the
     * context reports as failed.
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // status decides the delete-or-abandon split below.
        fieldKeys.add("status");
        fieldKeys.add("person.personindexid");
        fieldKeys.add("bred");
        fieldKeys.add("bsled");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxFileDeleteValidator(taxFileOpContext));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] delDatas = args.getDataEntities();
        if (delDatas == null) {
            return;
        }
        // 删除数据
        ArrayList<DynamicObject> deleteList = new ArrayList<>();
        // 删除数据编号
        Map<Long, String> delIdAndNumMap = Maps.newHashMapWithExpectedSize(delDatas.length);
        // Holds files that are abandoned rather than deleted.
        ArrayList<DynamicObject> abandonList = new ArrayList<>();
        for (DynamicObject delDyn : delDatas) {
            if (taxFileOpContext.isFailed(delDyn.getLong("id"))) {
                continue;
            }
            // For example, with three files whose statuses are A, B and C, only the A file is
            // deleted, while B and C are abandoned and their certificates released.
            if ("A".equals(delDyn.getString("status"))) {
                deleteList.add(delDyn);
                delIdAndNumMap.put(delDyn.getLong("id"), delDyn.getString("number"));
                // 状态为A的删除，其他状态作废
            } else {
                abandonList.add(delDyn);
            }
        }
        // 批量删除数据并回收删除数据的编码
        if(!CollectionUtils.isEmpty(deleteList)){
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
            // The files are reloaded by id. numArray is filled in the order the load returns them,
            // so each number lines up with its reloaded object rather than with the order of
            // deleteList.
            DynamicObject[] deleteFiles = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", delIdAndNumMap.keySet())});
            String[] numArray = new String[deleteFiles.length];
            for(int i = 0;i<deleteFiles.length; i++){
                numArray[i] = delIdAndNumMap.get(deleteFiles[i].getLong("id"));
            }
            // The code-rule scope is the name of the entity type this operation runs on.
            CodeRuleServiceHelper.recycleBatchNumber(billEntityType.getName(),deleteFiles,null,numArray);
            BaseResult<?> result = TaxFileInfoServiceFactory.deleteTaxFiles(deleteList);
            if (!result.isSuccess()) {
                // A failure here stops the step before the abandon branch is reached.
                throw new KDBizException(result.getMessage());
            }
        }

        if (!CollectionUtils.isEmpty(abandonList)) {
            BaseResult<?> result = TaxFileInfoServiceFactory.abandonTaxFiles(abandonList);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            // Certificates are released only after abandonTaxFiles succeeds, because a failure
            // throws first.
            TaxFileServiceHelper.releasePersonCert(abandonList.stream().map(ele -> ele.getLong("id")).collect(Collectors.toList()));
        }
    }
}

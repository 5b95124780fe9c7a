/*
 * Runs the bill splitter over the operation's tax files and turns its failures into fatal errors.
 * validate wraps dealData in EffectLogger start and end marks. dealData first copies the operation
 * key and the ITCFILE_ACTIONWAY option into the shared TaxFileOpContext, then gathers the files
 * and an id-to-entity map. splitEntity passes them to AbstractBillSplitter.doSplitBills together
 * with the context, and maps a batch-wide failure onto every entity and each failed item onto its
 * own entity.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.impl.splitter.AbstractBillSplitter;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

import org.apache.commons.lang3.StringUtils;

/**
 * 个税档案拆单校验器
 */
public class TaxFileBillSplitValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileBillSplitValidator.class);

    /**
     * Tagged with this instance's toString so that log lines from different validator instances
     * can be told apart.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * Receives the operation key and action-way option, and is handed on to the splitter.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileBillSplitValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileBillSplitValidator validate");
        this.dealData();
        effectLogger.end("TaxFileBillSplitValidator validate");
    }

    private void dealData() {
        // Written before the action check, so the context carries the key and option even when
        // splitting is skipped.
        taxFileOpContext.setOpKey(this.getOperateKey());
        taxFileOpContext.putOptionPara("ITCFILE_ACTIONWAY", this.getOption().getVariableValue("ITCFILE_ACTIONWAY", ""));
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            // action 为 2 时不拆单
            return;
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        List<DynamicObject> taxFiles = new ArrayList<>(dataEntities.length);
        // Keyed by the tax file "id"; if two entities share an id, the later one replaces the
        // earlier one.
        Map<Long, ExtendedDataEntity> fileIDAndDataMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            taxFiles.add(taxFile);
            fileIDAndDataMap.put(taxFile.getLong("id"), dataEntity);
        }
        splitEntity(taxFiles, fileIDAndDataMap);
    }

    /**
     * A null result adds no errors. A failed result and failed items can both be present, so one
     * entity may receive two fatal messages.
     */
    private BatchResult<DynamicObject> splitEntity(List<DynamicObject> taxFiles, Map<Long, ExtendedDataEntity> fileIDAndDataMap) {
        try {
            BatchResult<DynamicObject> result = AbstractBillSplitter.doSplitBills(taxFiles, this.taxFileOpContext);
            if (result != null) {
                if (!result.isSuccess()) {
                    fileIDAndDataMap.entrySet().forEach(obj ->
                            addFatalErrorMessage(obj.getValue(), result.getMessage())
                    );
                }
                List<ResultItem<DynamicObject>> failResultOriginal = result.getFailResultOriginal();
                if (!CollectionUtils.isEmpty(failResultOriginal)) {
                    for (ResultItem<DynamicObject> resultItem : failResultOriginal) {
                        // The failed item's data is matched back to its entity through its "id"
                        // field, so the splitter must return objects whose ids are keys of the
                        // map.
                        addFatalErrorMessage(fileIDAndDataMap.get(resultItem.getData().getLong("id")), resultItem.getMessage());
                    }
                }
            }
            return result;
        } catch (Exception e) {
            String errorMessage = "TaxFileBillSplitValidator splitEntity error: " + e;
            effectLogger.log(errorMessage);
            throw e;
        }
    }
}

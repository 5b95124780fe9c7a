/*
 * Assigns ids in advance to tax files that have none during a save, and records the operation key
 * on the TaxFileOpContext supplied at construction. Nothing happens when the "action" option is
 * "2". For any other operation key, the key is stored but no ids are generated.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存时为尚无Id的人员个税档案预先生成Id
 *
 */
public class TaxFileSaveFillIdValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveFillIdValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * The ids and the operation key go into this context through its own methods rather than being
     * set on the records here.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveFillIdValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSaveFillIdValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveFillIdValidator validate");
    }

    private void dealData() {
        String action = this.getOption().getVariableValue("action", "");
        if (StringUtils.equals(action, "2")) {
            return;
        }
        // Set before the save check, so non-save operations also record their key.
        taxFileOpContext.setOpKey(this.getOperateKey());
        if (!"save".equals(this.getOperateKey())) {
            return;
        }
        fillId(getDataEntities());
    }

    private void fillId(ExtendedDataEntity[] dataEntities) {
        // An id of 0 means none has been assigned. Ids are requested in one batch sized to that
        // count and matched by position: three records without ids receive ids[0], ids[1] and
        // ids[2] in array order.
        List<ExtendedDataEntity> noIdFiles = Arrays.stream(dataEntities)
                .filter(obj -> obj.getDataEntity().getLong("id") == 0)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(noIdFiles)) {
            ORM orm = ORM.create();
            long[] ids = orm.genLongIds("itc_taxfile", noIdFiles.size());
            for (int i = 0; i < noIdFiles.size(); i++) {
                DynamicObject dataEntity = noIdFiles.get(i).getDataEntity();
                taxFileOpContext.fillId(dataEntity, ids[i]);
            }
        }
    }

}

/*
 * Resolves and checks the person behind each imported tax file. If the entity type has no
 * "personnumber" property, every entity gets a parameter error and nothing else is checked.
 * Otherwise files are sorted into one of four outcomes: missing employee number, person already
 * set (compared by name and number), or grouped by personnumber. Each group is resolved through
 * TaxFileServiceHelper lookups of person ids and employment-relation records by number. Failed
 * lookups give fatal errors and mark the file failed in the shared TaxFileOpContext.
 * getMatchedEmpposorgrel then picks a relation and writes its person onto each file.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;

public class TaxFileImportPersonValidator extends AbstractValidator {

    /**
     * Receives failures from this validator for later steps to skip.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileImportPersonValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("请填写工号。", "TaxFileImportPersonValidator_0", "sit-itc-opplugin");
        String personErrMsg = ResManager.loadKDString("档案编号对应的姓名、工号和填写的姓名、工号不一致请检查。",
                "TaxFileImportPersonValidator_2", "sit-itc-opplugin");
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Only the first entity's type is inspected, so the whole batch is treated as sharing one
        // type.
        if (!dataEntities[0].getDataEntity().getDataEntityType().getProperties()
                .containsKey("personnumber")) {
            String message = ResManager.loadKDString("参数输入有误，请检查actionWay是否符合当前场景（0:页面新增；1：薪资核算应用内导入；2：中国个税应用内导入；-1：其他）",
                    "TaxFileImportPersonValidator_3", "sit-itc-opplugin");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, message);
            }
            return;
        }
        Map<String, List<ExtendedDataEntity>> map = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // With no file number, an employee number is required and is used to resolve the
            // person.
            if (StringUtils.isEmpty(dataEntity.getDataEntity().getString("number"))) {
                if (StringUtils.isEmpty(dataEntity.getDataEntity().getString("personnumber"))) {
                    addErrorMessage(dataEntity, msg);
                } else {
                    // Files with the same personnumber share one list. For example, two files with
                    // "E001" form one group that is resolved once.
                    List<ExtendedDataEntity> listTemp = map.computeIfAbsent(dataEntity.getDataEntity().getString("personnumber"),
                            key -> Lists.newArrayListWithExpectedSize(10));
                    listTemp.add(dataEntity);
                }
            } else {
                DynamicObject person = dataEntity.getDataEntity().getDynamicObject("person");
                // A numbered file with no person set is resolved the same way as a file without a
                // number.
                if (null == person) {
                    List<ExtendedDataEntity> listTemp = map.computeIfAbsent(dataEntity.getDataEntity().getString("personnumber"),
                            key -> Lists.newArrayListWithExpectedSize(10));
                    listTemp.add(dataEntity);
                } else {
                    // Only fields filled in on the file are compared, so an empty name or employee
                    // number never causes a mismatch.
                    boolean nameErr = StringUtils.isNotEmpty(dataEntity.getDataEntity().getString("personname")) &&
                            !dataEntity.getDataEntity().getString("personname").equals(person.getString("name"));
                    boolean numberErr = StringUtils.isNotEmpty(dataEntity.getDataEntity().getString("personnumber")) && !dataEntity.getDataEntity().getString("personnumber").equals(person.getString("number"));
                    if (nameErr || numberErr) {
                        addErrorMessage(dataEntity, personErrMsg);
                    }
                }
            }
        }
        // No grouped files means no lookups are needed.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // Both lookups take all group keys at once and return maps keyed by person number.
        Map<String, Long> personMap = TaxFileServiceHelper.getPersonIdOrPIDsByNumber(map.keySet());
        Map<String, List<DynamicObject>> result =
                TaxFileServiceHelper.getEmpposorgrelByPersonNumber(map.keySet());
        String empErrMessage = ResManager.loadKDString("人员无主任职，请检查人员信息。",
                "TaxFileImportPersonValidator_4", "sit-itc-opplugin");
        String noPersonMessage = ResManager.loadKDString("没有人员信息。", "TaxFileSavePersonInfoValidator_0",
                "sit-itc-opplugin");
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : map.entrySet()) {
            List<ExtendedDataEntity> taxFileBillDys = entry.getValue();
            // A group with no person id fails as a whole with noPersonMessage, and its relation
            // check is skipped.
            if (CollectionUtils.isEmpty(personMap) || !personMap.containsKey(entry.getKey())) {
                taxFileBillDys.forEach(taxBillDy -> {
                    this.addFatalErrorMessage(taxBillDy, noPersonMessage);
                    taxFileOpContext.taxFileFail(taxBillDy.getDataEntity().getLong("id"), noPersonMessage);
                });
                continue;
            }
            // The person exists but has no relation records, so every file in the group fails with
            // the no-main-post message.
            if (CollectionUtils.isEmpty(result) || CollectionUtils.isEmpty(result.get(entry.getKey()))) {
                taxFileBillDys.forEach(taxBillDy -> {
                    this.addFatalErrorMessage(taxBillDy, empErrMessage);
                    taxFileOpContext.taxFileFail(taxBillDy.getDataEntity().getLong("id"), empErrMessage);
                });
                continue;
            }

            getMatchedEmpposorgrel(taxFileBillDys, result.get(entry.getKey()),empErrMessage);

        }
    }

    /**
     * For each file it calls getLastEmpPosorgrel on the group's relation list. A null result gives
     * a fatal error and marks the file failed. Otherwise the file's entered name is compared with
     * the relation's person.name, and the relation's person is set on the file.
     */
    private void getMatchedEmpposorgrel(List<ExtendedDataEntity> dataEntities, List<DynamicObject> empposorgrelDys, String empErrMessage) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject tempDy =
                    TaxFileServiceHelper.getLastEmpPosorgrel(empposorgrelDys);
            if (null == tempDy) {
                addFatalErrorMessage(dataEntity, empErrMessage);
                taxFileOpContext.taxFileFail(dataEntity.getDataEntity().getLong("id"), empErrMessage);
                continue;
            }
            String errMsg = ResManager.loadKDString("工号对应的姓名和填写的姓名不一致。", "TaxFileImportPersonValidator_1", "sit-itc-opplugin");
            // An empty entered name passes; only a filled-in name that differs is an error.
            if (StringUtils.isNotEmpty(dataEntity.getDataEntity().getString("personname")) && !dataEntity.getDataEntity().getString("personname").equals(tempDy.getString("person.name"))) {
                // The file is failed here but still gets the person below, so it carries the
                // resolved person either way.
                addFatalErrorMessage(dataEntity, errMsg);
                taxFileOpContext.taxFileFail(dataEntity.getDataEntity().getLong("id"), errMsg);
                // 个税档案的person属性
                dataEntity.getDataEntity().set("person", tempDy.getDynamicObject("person"));
            } else {
                dataEntity.getDataEntity().set("person", tempDy.getDynamicObject("person"));
            }
        }
    }
}

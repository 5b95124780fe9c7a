/*
 * Before a tax file is saved, gathers its extra information and links it to a personal income tax
 * credential type. Only the "save" and "saveafteraudit" operations do this, and not when the
 * option "action" is "2". Rows not marked with status "E" go to
 * TaxFileServiceHelper.gatherExtraInfo along with the shared context, and any failures are
 * reported against their rows. The code then loads the enabled credential types that apply to the
 * China country id and groups them by credential type id. It checks that each new row has a main
 * post and sets "taxcrdltype" from the row's credential type and nationality.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 保存数据前，采集档案附加信息，并关联个税证件类型
 */
public class TaxFileSaveInfoGatherValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveInfoGatherValidator.class);
    /**
     * Brackets dealData with timing logs and records the ids looked up in getCredentialsType.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * Shared operation context, passed unchanged to gatherExtraInfo.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveInfoGatherValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSaveInfoGatherValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveInfoGatherValidator validate");
    }

    private void dealData() {
        // action 为 2 时无需校验
        String action = getOption().getVariableValue("action", "");
        if (StringUtils.equals(action, "2")) {
            return;
        }

        if (!"save".equals(getOperateKey()) && !"saveafteraudit".equals(getOperateKey())) {
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        Map<DynamicObject, ExtendedDataEntity> map = Maps.newHashMapWithExpectedSize(dataEntities.length);
        List<DynamicObject> successFiles = Lists.newArrayListWithCapacity(dataEntities.length);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            // Skipped rows are left out of both map and successFiles, so none of the checks below
            // touch them.
            if (StringUtils.equals(entity.getString("status"), "E")) {
                // 错误数据直接跳过
                continue;
            }

            map.put(entity, dataEntity);
            successFiles.add(entity);
        }
        if (successFiles.isEmpty()) {
            return;
        }
        BatchResult<DynamicObject> batchResult = TaxFileServiceHelper.gatherExtraInfo(successFiles, taxFileOpContext);
        // A whole-batch failure adds the message to every row in dataEntities, including the
        // status "E" rows skipped above, and then stops.
        if (!batchResult.isSuccess()) {
            for (final ExtendedDataEntity dataEntity : dataEntities) {
                addFatalErrorMessage(dataEntity, batchResult.getMessage());
            }
            return;
        }
        List<ResultItem<DynamicObject>> failResult = batchResult.getFailResultOriginal();
        if (!CollectionUtils.isEmpty(failResult)) {
            for (final ResultItem<DynamicObject> item : failResult) {
                // Finds the row through the DynamicObject the failed item carries. Those files
                // stay in successFiles, so the credential type loop below still handles them.
                addFatalErrorMessage(map.get(item.getData()), item.getMessage());
            }
        }

        // 关联个税证件类型id
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        // Only credential types that apply to the China id and are enabled are candidates.
        QFilter countryFilter = new QFilter("apprelatecountry", "in", new Long[]{TaxFileConstants.CHINA_ID});
        countryFilter.and("enable", "=", YesOrNoEnum.YES.getCode());
        DynamicObject[] taxCredentialTypes = serviceHelper.query("id, nationality.id, nationalitytype, credentialstype.id", new QFilter[]{countryFilter});
        // Returning here also skips the missing main post check below, so no row gets that error
        // when no credential types are found.
        if (null == taxCredentialTypes || taxCredentialTypes.length == 0) {
            return;
        }

        // Keyed by the ordinary credential type id so that each file's "percre.credentialstype.id"
        // can look up its candidates directly.
        Map<Long, List<DynamicObject>> taxCredentialTypesMap = Arrays.stream(taxCredentialTypes).collect(Collectors.groupingBy(dy -> dy.getLong("credentialstype.id")));
        String msg = ResManager.loadKDString("对应的个税证件类型不存在。", "TaxFileSaveInfoGatherValidator_0", "sit-itc-opplugin");

        String empErrMessage = ResManager.loadKDString("人员无主任职，请检查人员信息。", "TaxFileImportPersonValidator_4", "sit-itc-opplugin");

        for (DynamicObject successFile : successFiles) {
            ExtendedDataEntity dataEntity = map.get(successFile);
            if (null == dataEntity) {
                continue;
            }

            // The error is added, but the row still goes on to the credential type lookup.
            if (!successFile.getDataEntityState().getFromDatabase() && null == successFile.get("empposorgrel")) {
                // 新增数据才判人员无主任职
                addFatalErrorMessage(dataEntity, empErrMessage);
            }

            long credentialstype = successFile.getLong("percre.credentialstype.id");
            long nationality = successFile.getLong("pernontsprop.nationality.id");
            // A zero nationality id skips the lookup and adds no error, so "taxcrdltype" is left
            // as it was.
            if (0 == nationality) {
                continue;
            }

            DynamicObject credentialsType = getCredentialsType(taxCredentialTypesMap, credentialstype, nationality);
            if (null == credentialsType) {
                addFatalErrorMessage(map.get(successFile), msg);
            } else {
                successFile.set("taxcrdltype", credentialsType);
            }
        }
    }

    /**
     * 根据证件类型id以及国籍id，来获取个税证件类型
     * 1.根据证件类型id，校验是否有对应的个税证件类型
     * 2.根据 1+"证件对应国家或地区"，获取最终对应的个税证件类型
     *
     * @param taxCredentialTypesMap 按证件类型id分组的个税证件类型
     * @param credentialstypeId     证件类型id
     * @param nationality           国籍id。
     * @return DynamicObject 个税证件类型实体
     */
    private DynamicObject getCredentialsType(Map<Long, List<DynamicObject>> taxCredentialTypesMap, long credentialstypeId, long nationality) {

        // Logs the credential type id and the nationality id before the lookup.
        effectLogger.log(String.valueOf(credentialstypeId));
        effectLogger.log(String.valueOf(nationality));

        // A single candidate is returned without checking nationality. With several candidates,
        // the first type whose nationalitytype is "1" and whose nationality matches wins and ends
        // the loop. Otherwise the last type with nationalitytype "0" is kept, and null is returned
        // if there is neither. For example, with [A "0", B "1" nationality 5], nationality 5 gives
        // B and nationality 7 gives A.
        List<DynamicObject> list = taxCredentialTypesMap.get(credentialstypeId);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }

        DynamicObject result = null;
        for (DynamicObject dy : list) {
            if ("1".equals(dy.getString("nationalitytype")) && dy.getLong("nationality.id") == nationality) {
                result = dy;
                break;
            }
            if ("0".equals(dy.getString("nationalitytype"))) {
                result = dy;
            }
        }
        return result;
    }
}

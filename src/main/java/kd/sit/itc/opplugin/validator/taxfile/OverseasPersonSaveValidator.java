/*
 * Validates each overseas-person record on save unless the operation option "action" is "2". For
 * the whole batch, dealData first collects three things: the related employment records, each tax
 * file's earliest effective date, and an import cache read from the option "relateFileKeyInfo". It
 * then passes them to validateFields once per record. Credential type and employee type are taken
 * from that cache first, and the employee type falls back to the employment record. A
 * resident-ID-card credential stops with a fatal error; other records get field checks and then
 * have "bsled" cleared.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SITFormatUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description :境外人员信息单条新增保存.
 */
public class OverseasPersonSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(OverseasPersonSaveValidator.class);
    /**
     * Brackets the whole validate run with start and end entries under the "taxfile import" label.
     */
    private final EffectLogger effectLogger =
            new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        effectLogger.start("OverseasPersonSaveValidator validate");
        dealData();
        effectLogger.end("OverseasPersonSaveValidator validate");
    }

    private void dealData() {
        OperateOption option = getOption();
        String action = option.getVariableValue("action", "");
        // Action "2" skips every check below, so no error is added for any record in that batch.
        if (StringUtils.equals(action, "2")) {
            return;
        }
        // 直接编辑时取的上一当前记录的字段信息
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Keyed by tax file id, so the lookup inside the loop uses the record's "taxfile.id".
        Map<Long, DynamicObject> employmentDyObjs = getEmploymentDyObjs(dataEntities);
        // 获取档案ID
        Set<Long> boids = Arrays.stream(dataEntities)
                .map(entity -> entity.getDataEntity().getLong("taxfile.id"))
                .collect(Collectors.toSet());
        // Per tax file id, the earliest effective date; it becomes the lower bound for the
        // record's bsed in validateFields.
        Map<Long, Date> taxFileFirstEffectRecords = SitCommonServiceHelper.getTaxFileFirstEffectRecords(boids);

        String keyInfoStr = option.getVariableValue("relateFileKeyInfo", "{}");
        // The default "{}" gives an empty map when the option is absent, so every per-file lookup
        // then returns null and the checks fall back to the database values.
        Map<String, Object> relateFileKeyInfo = (Map<String, Object>) SerializationUtils.fromJsonString(keyInfoStr, Map.class);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long taxFileId = dataEntity.getDataEntity().getLong("taxfile.id");
            DynamicObject employmentDyObj = employmentDyObjs.get(taxFileId);

            // With no earliest-effective record, the tax file's own bsed is the bound instead.
            Date date = taxFileFirstEffectRecords.get(taxFileId);
            if (date == null) {
                date = dataEntity.getDataEntity().getDate("taxfile.bsed");
            }
            Map<String, Object> cacheInfos = null;
            if (relateFileKeyInfo != null) {
                String fileIdStr = String.valueOf(taxFileId);
                // Cache entries are keyed by the id as text, e.g. tax file 123 is looked up under
                // "123".
                cacheInfos = (Map<String, Object>) relateFileKeyInfo.get(fileIdStr);
            }
            validateFields(dataEntity, employmentDyObj, date, cacheInfos);

        }
    }

    /**
     * 校验字段
     *
     * @param dataEntity       DataEntity
     * @param employmentDyObj  DynamicObject
     */
    private void validateFields(ExtendedDataEntity dataEntity, DynamicObject employmentDyObj, Date firstBsedDate, Map<String, Object> cacheInfos) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String addressId = dynamicObject.getString("address.id");
        String addressCityId = dynamicObject.getString("addresscity.id");
        Object taxReason = dynamicObject.get("taxreason");
        String addressCountyId = dynamicObject.getString("addresscounty.id");// 联系地址(县)
        String addressInfo = dynamicObject.getString("addressinfo");
        Date firstEntryDate = dynamicObject.getDate("firstentrydate");
        Date departDate = dynamicObject.getDate("departdate");
        String chineseName = dynamicObject.getString("chinesename");
        Object otherIdType = dynamicObject.get("otheridtype");
        String otherIdNumber = dynamicObject.getString("otheridnumber");
        Object birthPlace = dynamicObject.get("birthplace");
        Date bsed = dynamicObject.getDate("bsed");

        // 先从导入缓存中获取人员身份，以及获取入境类型，如果没获取到再去从数据库中获取
        Long empTypeId = null;
        // 0 stands for "no credential type known". The branch at 176 sends 0 to the shorter
        // completeness check instead of the detailed one.
        Long credentialsTypeId = 0L;
        if (cacheInfos != null) {
            Object emptypeMap = cacheInfos.get("itc_employment.emptype");
            if (emptypeMap != null) {
                empTypeId = MapUtils.getLong((Map<String, Object>) emptypeMap, "id");
            }

            // A credential type on the sub-tab takes precedence over the one on the person record.
            Object credentialsType = cacheInfos.get("credentialstype");
            // 证件种类可能是子TAB上的，也可能是人员身份上的
            if (credentialsType == null) {
                credentialsType = cacheInfos.get("iit_person.credentialstype");
            }
            if (credentialsType != null) {
                // 导入缓存的Map类型是Map<String, Object>
                credentialsTypeId = ((Map<String, Object>) credentialsType).get("id") != null ? Long.parseLong(((Map<String, Object>) credentialsType).get("id").toString()) : 0L;
            }

        }
        // A cached employee type wins unless it is absent or 0; only then is the employment record
        // read.
        if ((empTypeId == null || empTypeId == 0L) && employmentDyObj != null) {
            empTypeId = employmentDyObj.getLong("emptype.id");
        }
        // The error is fatal and the method returns here, so none of the later checks run and
        // "bsled" is not cleared.
        if (CredentialsTypeEnum.isId1010(credentialsTypeId)) {
            String message = ResManager.loadKDString("个人信息中证件类型为“居民身份证”，无需填写境外人员信息。",
                    "OverseasPersonSaveValidator_14", "sit-itc-opplugin");
            addFatalErrorMessage(dataEntity, message);
            // 证件类型为“居民身份证”，无需填写境外人员信息，不需要做后续校验
            return;
        }
        // An other-ID number without its type is rejected; the reverse case is handled by the
        // format check further down.
        if (Objects.isNull(otherIdType) && !HRStringUtils.isEmpty(otherIdNumber)) {
            String message = ResManager.loadKDString("请填写其他证件类型。",
                    "OverseasPersonSaveValidator_12", "sit-itc-opplugin");
            addErrorMessage(dataEntity, message);
        }

        // Address parts are checked both ways. Here, province or city present without a detailed
        // address is an error.
        if ((!HRStringUtils.isEmpty(addressId) || !HRStringUtils.isEmpty(addressCityId)) && HRStringUtils.isEmpty(addressInfo)) {
            String message = ResManager.loadKDString("请填写“联系地址（详细地址）”。",
                    "OverseasPersonSaveValidator_0", "sit-itc-opplugin");
            addErrorMessage(dataEntity, message);
        }

        // Here, a detailed address requires both province and city, so a city alone with a detail
        // line fails.
        if (!HRStringUtils.isEmpty(addressInfo) && (HRStringUtils.isEmpty(addressId) || HRStringUtils.isEmpty(addressCityId))) {
            String message = ResManager.loadKDString("请填写联系地址（省），联系地址（市）。",
                    "OverseasPersonSaveValidator_1", "sit-itc-opplugin");
            addErrorMessage(dataEntity, message);
        }


        if (null != firstEntryDate && null != departDate) {
            // Compares departure against first entry only when both dates are filled; a missing
            // date skips this rule.
            if (HRDateTimeUtils.dayBefore(departDate, firstEntryDate)) {
                String message = ResManager.loadKDString("预计离境日期不能早于首次入境日期。",
                        "OverseasPersonSaveValidator_2", "sit-itc-opplugin");
                addErrorMessage(dataEntity, message);
            }

        }

        //填写了境外人员信息但“生效日期”为空的情况下
        if ((null != firstEntryDate || null != departDate || !HRStringUtils.isEmpty(chineseName)
                || !ObjectUtils.isEmpty(otherIdType) || !HRStringUtils.isEmpty(otherIdNumber)
                || !ObjectUtils.isEmpty(birthPlace) || !HRStringUtils.isEmpty(addressId)
                || !HRStringUtils.isEmpty(addressCityId) || !HRStringUtils.isEmpty(addressInfo))
                && null == bsed) {
            // Reached when any one of these is filled while bsed is empty: entry date, departure
            // date, Chinese name, other ID type or number, birthplace, province, city, or detailed
            // address. The county and the tax reason do not count toward this check.
            String message = ResManager.loadKDString("请填写“生效日期”。",
                    "OverseasPersonSaveValidator_3", "sit-itc-opplugin");
            addErrorMessage(dataEntity, message);
        }

        // With an unknown credential type (0), only bsed and the tax reason are required. Every
        // other type goes to the stricter branch below.
        if (credentialsTypeId == 0 || CredentialsTypeEnum.isId1010(credentialsTypeId)) {
            //证件种类为空，判定为一人多个境外人员信息分录，其中一个开启了首次入境日期
            if (null == bsed || ObjectUtils.isEmpty(taxReason)) {
                String message = ResManager.loadKDString("请将“境外人员信息”补充完整。",
                        "OverseasPersonSaveValidator_4", "sit-itc-opplugin");
                addErrorMessage(dataEntity, message);
            }
        } else {
            // A known credential type makes both the tax reason and the birthplace mandatory.
            if (ObjectUtils.isEmpty(taxReason) || ObjectUtils.isEmpty(birthPlace)) {
                String message = ResManager.loadKDString("请填写“涉税事由”及“出生地（税局）”。",
                        "OverseasPersonSaveValidator_5", "sit-itc-opplugin");
                addErrorMessage(dataEntity, message);
            }

            // Only an employee type equal to TaxFileConstants.EMPTYPE_1010 requires both the first
            // entry date and the expected departure date.
            if (empTypeId != null && empTypeId.equals(TaxFileConstants.EMPTYPE_1010)
                    && (null == firstEntryDate || null == departDate)) {
                String message = ResManager.loadKDString("请填写“首次入境日期”及“预计离境日期”。",
                        "OverseasPersonSaveValidator_6", "sit-itc-opplugin");
                addErrorMessage(dataEntity, message);
            }

            Long otherIdTypeId = dynamicObject.getLong("otheridtype.id");
            // If getMapForeign returns an id for this credential type and China, the other ID type
            // must equal it and the number must be filled. A null result skips the check.
            Long idTypeNumberValue = CredentialsTypeEnum.getMapForeign(credentialsTypeId, TaxFileConstants.CHINA_ID);
            if (null != idTypeNumberValue) {
                if (!idTypeNumberValue.equals(otherIdTypeId) || HRStringUtils.isEmpty(otherIdNumber)) {
                    String message = ResManager.loadKDString("请填写准确的“其他证件类型”及“其他证件号码”。",
                            "OverseasPersonSaveValidator_7", "sit-itc-opplugin");
                    addErrorMessage(dataEntity, message);
                }
            }

            // The region checks run only when both province and city are filled. The province must
            // pass the China check and must sit at the level configured for "address". The city's
            // parent must be the province, and a filled county's parent must be the city.
            if (!HRStringUtils.isEmpty(addressId) && !HRStringUtils.isEmpty(addressCityId)) {
                int level = TaxFileServiceHelper.getLevelByField("address");
                int addressLevel = dynamicObject.getInt("address.level");
                long countryId = dynamicObject.getLong("address.country.id");
                if (!TaxFileServiceHelper.validateIsBelongToChina("address", countryId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("联系地址（省）填写错误，请填写中国的行政区划信息。",
                            "OverseasPersonSaveValidator_11", "sit-itc-opplugin"));
                }
                if (level != addressLevel) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("联系地址（省）有误。",
                            "OverseasPersonSaveValidator_8", "sit-itc-opplugin"));
                }
                String addressCityParentId = dynamicObject.getString("addresscity.parent.id");
                if (!HRStringUtils.equals(addressId, addressCityParentId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("联系地址（省）与联系地址（市）不匹配。",
                            "OverseasPersonSaveValidator_9", "sit-itc-opplugin"));
                }

                if (!HRStringUtils.isEmpty(addressCountyId)) {
                    String addressCountyParentId = dynamicObject.getString("addresscounty.parent.id");
                    if (!HRStringUtils.equals(addressCityId, addressCountyParentId)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("联系地址（市）与联系地址（区县）不匹配。",
                                "OverseasPersonSaveValidator_10", "sit-itc-opplugin"));
                    }
                }
            }
        }

        // Re-read as text, so the format check runs for every record that reached this point,
        // whichever credential branch it took.
        String otherIdNum = dynamicObject.getString("otheridnumber");
        String otherIdTypeId = dynamicObject.getString("otheridtype.id");
        if (!HRStringUtils.isEmpty(otherIdTypeId) && !HRStringUtils.isEmpty(otherIdNum)) {
            // A non-empty return value is the error text itself and is added unchanged.
            String errorMsg = SITFormatUtils.certfTypeCheck(otherIdTypeId, otherIdNum);
            if (!HRStringUtils.isEmpty(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
            }
        }

        OperateOption operateOption = this.getOption();
        String src = operateOption.getVariableValue("src", "");
        // A bsed earlier than the bound from dealData is rejected, unless "src" ends with "SYNAPI"
        // in any letter case, which exempts the record. An equal date passes because before is
        // strict.
        if (null != bsed && bsed.before(firstBsedDate) && !StringUtils.endsWithIgnoreCase(src, "SYNAPI")) {
            addErrorMessage(dataEntity, ResManager.loadKDString("境外人员信息的生效日期不能早于档案的最早生效日期。","OverseasPersonSaveValidator_13", "sit-itc-opplugin"));
        }
        // Runs after all checks, even when errors were added above, so every record that passed
        // the credential check leaves with "bsled" empty.
        dynamicObject.set("bsled", null);
    }

    /**
     * 在进行跨实体校验时，获取查询出该实体时外围限制的条件给字段赋值
     *
     * @param dataEntities ExtendedDataEntity[]
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> getEmploymentDyObjs(ExtendedDataEntity[] dataEntities) {
        // Maps tax file id to the record's bsed. If two records share a tax file, the later
        // record's date overwrites the earlier one.
        Map<Long, Date> taxBsedFileMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Arrays.stream(dataEntities).forEach(obj -> {
            taxBsedFileMap.put(obj.getDataEntity().getLong("taxfile.id"), obj.getDataEntity().getDate("bsed"));
        });

        Set<Long> taxFileBoIds = taxBsedFileMap.keySet();
        // The related "itc_employment" data for "itc_overseasperson" is fetched once for all tax
        // files, using each file's date from the map.
        return TaxFileInfoServiceFactory.getRelatedInfo(taxFileBoIds, taxBsedFileMap, "itc_overseasperson", "itc_employment");
    }

}

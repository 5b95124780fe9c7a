/*
 * Save plugin for personal tax files. onPreparePropertys adds fields to the data that gets loaded.
 * onAddValidators builds a chain of validators chosen by the ITCFILE_ACTIONWAY and status options.
 * endOperationTransaction then issues or releases person certificates and starts sub-info
 * operations. Most validators get the same TaxFileOpContext instance field.
 * endOperationTransaction reads that context again to remap file ids and to run the sub-info
 * operations. After a save with action way "2", the files are also re-saved as history versions.
 */
package kd.sit.itc.opplugin.web.tax;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.opplugin.validator.taxfile.PersonCertValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileBillSplitValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileImportPersonValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileNumberValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFilePermissionValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveFillIdValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveInfoGatherValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSavePersonInfoValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveQuitTaxValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSubInfoValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.enums.DataStatusEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 人员信息-个税档案保存事件
 */
public class TaxFileSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by every instance; effectLogger below uses it to log its timed sections.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveOp.class);
    /**
     * Its start and end calls come in matching pairs with the same label, one pair around all of
     * endOperationTransaction and one around each invokeSubInfoOp call.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * Each plugin instance has one context. It is passed to most validators and to
     * invokeSubInfoOp, and reMappingFileId is called on it after the save.
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();


    /**
     * The field list is widened with every mapped property of itc_taxfile, plus creator and
     * createtime, so these values are loaded with the entities and can be read or set later.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_taxfile");
        fieldKeys.addAll(infoService.propMappings().values());
        fieldKeys.add("creator");
        fieldKeys.add("createtime");

        // 外部调用入参
        String outerInfoStr = this.getOption().getVariableValue("outerInfo", "");
        // The default is an empty string, so the value is only stored in the context when the
        // option is present and non-empty.
        if (StringUtils.isNotEmpty(outerInfoStr)) {
            this.taxFileOpContext.putOptionPara("outerInfo", outerInfoStr);
        }
    }

    /**
     * Validators are added in the order of these calls. The action way and status options decide
     * which optional ones are included.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        Map<String, String> variables = this.getOption().getVariables();
        // Logs every option variable as JSON, which shows which branch below was taken.
        LOGGER.info("Trace by Morgan TaxFileSaveOp.onAddValidators: {}", SerializationUtils.toJsonString(variables));
        // 从API导入的参数
        String outerInfoStr = getOption().getVariableValue("outerInfo", "");

        // 直接保存操作来源标志
        this.taxFileOpContext.putOptionPara("sourceFrom", "save");

        // status and src are copied into the context only on this outerInfo path. status is read
        // without a default, so it can be stored as null.
        if (StringUtils.isNotEmpty(outerInfoStr)) {
            this.taxFileOpContext.putOptionPara("outerInfo", outerInfoStr);
            this.taxFileOpContext.putOptionPara("status", this.getOption().getVariableValue("status"));
            this.taxFileOpContext.putOptionPara("src", this.getOption().getVariableValue("src"));
        }


        // With the default "0", neither the permission validator nor the import-only validators
        // are added. "1" adds the permission validator only, and "2" (import) adds it together
        // with the person and bill-split validators below.
        String actionWay = this.getOption().getVariableValue("ITCFILE_ACTIONWAY", "0");
        if (StringUtils.equals(actionWay, "2") || StringUtils.equals(actionWay, "1")) {
            args.addValidator(new TaxFilePermissionValidator());
        }
        // This validator and the ones added without a condition below get the same context,
        // whatever the action way.
        args.addValidator(new TaxFileSaveFillIdValidator(this.taxFileOpContext));
        // 导入时，先校验所有员工
        if (StringUtils.equals(actionWay, "2")) {
            args.addValidator(new TaxFileImportPersonValidator(this.taxFileOpContext));
        }
        args.addValidator(new TaxFileSavePersonInfoValidator(this.taxFileOpContext));

        // 导入时，校验单据拆分
        if (StringUtils.equals(actionWay, "2")) {
            args.addValidator(new TaxFileBillSplitValidator(this.taxFileOpContext));
        }
        args.addValidator(new TaxFileSaveQuitTaxValidator(this.taxFileOpContext));
        args.addValidator(new TaxFileSaveInfoGatherValidator(this.taxFileOpContext));
        args.addValidator(new TaxFileSaveValidator(this.taxFileOpContext));
        args.addValidator(new TaxFileSubInfoValidator(this.taxFileOpContext));

        // PersonCertValidator is added only when status is exactly "C". A missing option reads as
        // null and skips it.
        String statusParam = this.getOption().getVariableValue("status", null);
        if ("C".equals(statusParam)) {
            args.addValidator(new PersonCertValidator());
        }

        // Added last and without the shared context.
        args.addValidator(new TaxFileNumberValidator());
    }

    /**
     * Runs after the save writes its data, still inside the operation transaction. The branch is
     * chosen by the operation key.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // 获取操作标识
        String operationKey = args.getOperationKey();
        // 获取操作的实体
        DynamicObject[] dataEntities = args.getDataEntities();
        // Logs only the id of the first entity in the batch.
        LOGGER.info("by dev endOperationTransaction file.id = {}", dataEntities[0].get("id"));
        effectLogger.start("TaxFileSaveOp endOperationTransaction");

        // 审核后保存：根据计税状态释放或申请计税证书
        if ("saveafteraudit".equals(operationKey)) {
            // 停止个税计税的档案列表
            List<Long> stopTaxIds = Lists.newArrayListWithCapacity(dataEntities.length);
            // 恢复个税计税的档案列表
            List<Long> normalTaxIds = Lists.newArrayListWithCapacity(dataEntities.length);
            // Today and each file's bsed go through the same conversion, so the check "bsed <=
            // today" below is a plain integer comparison of dates.
            int today = SitDateUtil.toYearMonthDay(new Date());
            // Only entities whose datastatus equals the EFFECTING or TO_EFFECT code are
            // considered. All others go into neither list.
            Arrays.stream(dataEntities)
                    .filter(ele -> DataStatusEnum.EFFECTING.getCode().equals(ele.getString("datastatus"))
                            || DataStatusEnum.TO_EFFECT.getCode().equals(ele.getString("datastatus")))
                    .forEach(ele -> {
                        int bsed = SitDateUtil.toYearMonthDay(ele.getDate("bsed"));
                        // taxstatus "0" joins the release list only if bsed is today or earlier. A
                        // "0" file with a later bsed is skipped. "1" joins the apply list whatever
                        // its date, and any other value is ignored.
                        if ("0".equals(ele.getString("taxstatus"))) {
                            // 个税计税状态为停止的档案，计税生效日期到今天，释放计税证书
                            if (bsed <= today) {
                                stopTaxIds.add(ele.getLong("id"));
                            }
                        } else if ("1".equals(ele.getString("taxstatus"))) {
                            // 个税计税状态为是的档案，申请计税证书
                            normalTaxIds.add(ele.getLong("id"));
                        }
                    });
            // Both calls run even when their list is empty. Release comes before apply.
            TaxFileServiceHelper.releasePersonCert(stopTaxIds);
            TaxFileServiceHelper.applyPersonCert(normalTaxIds);

            // 判断是否是API来的
            String src = this.getOption().getVariableValue("src", "");
            // 如果是API发起审核操作，需要调用变更该档案子集业务
            if (StringUtils.endsWithIgnoreCase(src, "SYNAPI")) {
                // Only when src ends with "SYNAPI" (case ignored) does the audit branch also run
                // the sub-info operations.
                effectLogger.start("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
                TaxFileInfoServiceFactory.invokeSubInfoOp(dataEntities, this.taxFileOpContext);
                effectLogger.end("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
            }
        } else {
            // 重新映射档案id
            this.taxFileOpContext.reMappingFileId();
            // Ids are remapped in the context first, so the sub-info operations below use the
            // updated mapping.
            saveNewVersionFile(dataEntities);
            effectLogger.start("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
            TaxFileInfoServiceFactory.invokeSubInfoOp(dataEntities, this.taxFileOpContext);
            effectLogger.end("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");

            String statusParam = this.getOption().getVariableValue("status", null);
            // Unlike the audit branch, status "C" applies certificates to every saved entity, with
            // no datastatus or taxstatus filter.
            if (statusParam != null && "C".equals(statusParam)) {
                // 为所有档案申请计税证书
                List<Long> taxIds = Arrays.stream(dataEntities)
                        .map(obj -> obj.getLong("id"))
                        .collect(Collectors.toList());
                TaxFileServiceHelper.applyPersonCert(taxIds);
            }
        }
        effectLogger.end("TaxFileSaveOp endOperationTransaction");
    }

    /**
     * 保存新版本档案信息
     *
     * @param dataEntities 被提交的单据数据包
     */
    private void saveNewVersionFile(DynamicObject[] dataEntities) {
        // Only action way "2" does anything. The empty default means a missing option leaves the
        // method without effect.
        String action = this.getOption().getVariableValue("ITCFILE_ACTIONWAY", "");
        //设置当前操作用户
        DynamicObject currUser = new HRBaseServiceHelper("bos_user").generateEmptyDynamicObject();
        currUser.set("id", RequestContext.get().getCurrUserId());
        //设置当前操作时间
        Date currDate = new Date();

        if (StringUtils.equals(action, "2")) {
            List<DynamicObject> newVersions = Lists.newArrayListWithCapacity(dataEntities.length);
            // A file is kept only if it is not the current version and its status is "A". Only
            // kept files get new audit fields.
            for (DynamicObject value : dataEntities) {
                // 1.只能处理非启用版本 2. 处理有效的档案
                if (!value.getBoolean("iscurrentversion") && StringUtils.equals(value.getString("status"), "A")) {
                    value.set("creator", currUser);
                    value.set("createtime", currDate);
                    value.set("modifier", currUser);
                    value.set("modifytime", currDate);
                    newVersions.add(value);
                }
            }

            // If nothing qualifies, the method returns before any delete or history call.
            if (CollectionUtils.isEmpty(newVersions)) {
                return;
            }

            // The entity name is taken from the first kept file and used for all of them.
            String entityCode = newVersions.get(0).getDataEntityType().getName();

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
            List<Long> ids = newVersions.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            // Rows with these ids are deleted first. The same objects, still carrying those ids,
            // are then handed to the history model.
            serviceHelper.delete(ids.toArray(new Object[ids.size()]));

            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setHisDyns(newVersions.toArray(new DynamicObject[newVersions.size()]));

            hisVersionParamBo.setEntityNumber(entityCode);
            // The version takes effect at once, using the SAVE_VERSION operate type.
            hisVersionParamBo.setEffImmediately(true);
            hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());

            HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
        }
    }
}

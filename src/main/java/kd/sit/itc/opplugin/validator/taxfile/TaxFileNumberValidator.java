/*
 * Checks the numbers of newly added personal tax file records before they are saved. Rows that
 * earlier validators already failed are skipped, and the whole run is skipped when the "action"
 * option is "2". dealData picks out the new records and, when the "ITCFILE_ACTIONWAY" option is
 * "2", first lets the code rule service assign numbers through injectNumber. It then rejects blank
 * numbers, numbers repeated inside the batch, and numbers already held by a current-version tax
 * file in the database. The code rule is looked up once and shared by the injection step and the
 * final conflict messages.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 人员个税档案编码校验器
 *
 */

public class TaxFileNumberValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(TaxFileNumberValidator.class);
    /**
     * Wraps each validate run in start and end markers under the "taxfile import" tag.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * Message for a new record that has no number while no code rule could be found for
     * "itc_taxfile".
     */
    private final String msg = ResManager.loadKDString("人员个税档案无可用的编码规则。", "TaxFileNumberValidator_0", "sit-itc-opplugin");

    @Override
    public void validate() {
        effectLogger.start("TaxFileNumberValidator validate");
        dealData();
        effectLogger.end("TaxFileNumberValidator validate");
    }

    private void dealData() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 获取导入动作
        String actionWay = this.getOption().getVariableValue("ITCFILE_ACTIONWAY", "");
        // When action is "2" nothing is checked. ITCFILE_ACTIONWAY is read before this but is only
        // used later, to decide whether numbers are injected.
        String action = this.getOption().getVariableValue("action", "");
        if (StringUtils.equals(action, "2")) {
            return;
        }
        // 新增的档案数据
        List<ExtendedDataEntity> addNewDataEntitys = Lists.newArrayListWithCapacity(dataEntities.length);
        // 忽略已抛错的数据
        HashSet<Integer> errorDataIndexs = this.getErrorDataIndexs();
        for (int i = 0; i < dataEntities.length; i++) {
            if (errorDataIndexs.contains(i)) {
                continue;
            }
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject taxFile = dataEntity.getDataEntity();
            // A record counts as new when it was not loaded from the database and is either
            // flagged as current version or has no boid (0). Records loaded from the database are
            // never number-checked here.
            if (!taxFile.getDataEntityState().getFromDatabase() && (taxFile.getBoolean("iscurrentversion") || taxFile.getLong("boid") == 0)) {
                addNewDataEntitys.add(dataEntity);
            }
        }
        if (CollectionUtils.isEmpty(addNewDataEntitys)) {
            return;
        }
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The rule is resolved against the first new record only, so every new record in the batch
        // is treated as sharing it. A null result means no rule, and each later use handles that
        // case.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("itc_taxfile", addNewDataEntitys.get(0).getDataEntity(), null);
        // Injection runs before the number map is built, so the generated numbers are the ones
        // checked below.
        if (StringUtils.equals(actionWay, "2")) {
            injectNumber(addNewDataEntitys, codeRuleService, codeRule);
        }

        Map<String/*number*/, ExtendedDataEntity> newNumberEntityMap = Maps.newHashMapWithExpectedSize(addNewDataEntitys.size());
        for (ExtendedDataEntity dataEntity : addNewDataEntitys) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            String fileNum = taxFile.getString("number");

            // A blank number gets the no-rule message when codeRule is null and a "number
            // required" message otherwise. Either way the record takes no part in the duplicate or
            // database checks.
            if (StringUtils.isEmpty(fileNum)) {
                if (codeRule == null) {
                    this.addErrorMessage(dataEntity, msg);
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("档案编号不能为空", "", ""));
                }
                continue;
            }
            // If two new records share a number, the later one is reported here, and only the
            // first is checked against the database.
            if (newNumberEntityMap.putIfAbsent(fileNum, dataEntity) != null) {
                this.addErrorMessage(dataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString("编码“%s”已存在。", "TaxFileNumberValidator_2", "sit-itc-opplugin"), fileNum));
            }
        }

        // Empty only when every new record had a blank number.
        if (CollectionUtils.isEmpty(newNumberEntityMap)) {
            return;
        }
        DynamicObject[] query = queryExistNumbers(newNumberEntityMap.keySet());
        if (query == null || query.length == 0) {
            return;
        }
        // Collected into a set, so a number returned by several database rows produces a single
        // message.
        Set<String> existNumbers = Arrays.stream(query)
                        .map(obj -> obj.getString("number"))
                        .collect(Collectors.toSet());
        for (String existNumber : existNumbers) {
            ExtendedDataEntity dataEntity = newNumberEntityMap.get(existNumber);
            // If checkNumber says the taken number fits the code rule, the rule itself produced a
            // colliding number and the message points to the rule's gap-number table. Otherwise
            // the number is reported as a plain duplicate. When there is no rule, the plain
            // message is always used.
            if (codeRule != null && codeRuleService.checkNumber(dataEntity.getDataEntity(), existNumber, codeRule)) {
                this.addErrorMessage(dataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString("编码规则生成的编码“%s”已被占用，请检查编码规则断号表并重试。","TaxFileNumberValidator_1", "sit-itc-opplugin"), existNumber));
            } else {
                this.addErrorMessage(dataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString("编码“%s”已存在。", "TaxFileNumberValidator_2", "sit-itc-opplugin"), existNumber));
            }
        }
    }

    /**
     * Sends records to the code rule service only when their number is empty or already passes
     * checkNumber for the rule, so a hand-entered number that does not follow the rule is kept as
     * is. Does nothing without a rule.
     */
    private void injectNumber(List<ExtendedDataEntity> addNewDataEntitys, ICodeRuleService codeRuleService, CodeRuleInfo codeRule) {
        if (codeRule == null) {
            return;
        }
        List<DynamicObject> needNumberFiles = Lists.newArrayListWithCapacity(addNewDataEntitys.size());
        for (ExtendedDataEntity dataEntity : addNewDataEntitys) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            String fileNum = taxFile.getString("number");
            if (!StringUtils.isEmpty(fileNum)) {
                // 编码不为空时，只有通过编码规则校验的才重新注入编码
                if (!codeRuleService.checkNumber(taxFile, fileNum, codeRule)) {
                    continue;
                }
            }
            needNumberFiles.add(taxFile);
        }
        if (!CollectionUtils.isEmpty(needNumberFiles)) {
            // Numbers are assigned to all collected records in one call; dealData then reads them
            // back through getString("number").
            CodeRuleServiceHelper.injectNumbers("itc_taxfile", needNumberFiles);
        }
    }

    /**
     * Returns the indexes of data entities that earlier validators marked as failed. Falls back to
     * an empty set when there is no result collection or it yields null, so callers can use
     * contains without null checks.
     */
    private HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> errorDataIndexs = null;
        // 前面校验器的错误信息
        ValidateResultCollection validateResults = this.getValidateContext().getValidateResults();
        if (validateResults != null) {
            errorDataIndexs = validateResults.getErrorDataIndexs();
        }
        if (errorDataIndexs == null) {
            errorDataIndexs = Sets.newHashSetWithExpectedSize(0);
        }
        return errorDataIndexs;
    }

    /**
     * Matches only current-version files (iscurrentversion = "1") and fetches just the number
     * field, so older versions that share a number are not treated as conflicts.
     */
    private DynamicObject[] queryExistNumbers(Set<String> newNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter filter = new QFilter("number", "in", newNumbers);
        filter.and("iscurrentversion", "=", "1");
        return serviceHelper.query("number", new QFilter[]{filter});
    }


}

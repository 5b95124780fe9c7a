/*
 * Checks rows selected for undoing the "mark as reported" status against the tax task period given
 * in the operation options. If either option date is empty, every row gets the empty-period error.
 * If either date fails to convert, every row gets a parse error and checking stops. Otherwise the
 * validator loads the person declare records for all rows in a single query. Each row is then
 * tested by a chain of rules in which only the first failing rule reports: declare status "1",
 * declare month within the period, no imported or prepared data when taxstatus is yes, and no
 * positive srcrefnum.
 */
package kd.sit.itc.opplugin.validator.taxtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.DateConverter;

import org.apache.commons.lang.StringUtils;

/**
 * 撤销标记报送校验器
 */
public class TaxDataBasicUmarkValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArray = this.getDataEntities();
        // The messages are loaded once, and their %s is filled with the row's taxfile.number
        // through String.format with Locale.ROOT.
        String declareStatusMess = ResManager.loadKDString("档案编号%s：撤销标记报送失败，请选择报送状态为“已报送”的记录。", "TaxFileUnmarkValidator_0", "sit-itc-opplugin");
        String taxTaskPeriodNullMess = ResManager.loadKDString("档案编号%s：个税任务起止日期存在空值，无法撤销标记报送。", "TaxFileUnmarkValidator_2", "sit-itc-opplugin");
        String dateParseError = ResManager.loadKDString("字符串转日期异常。", "TaxFileUnmarkValidator_1", "sit-itc-opplugin");
        String taxTaskPeriodMess = ResManager.loadKDString("档案编号%s：撤销标记报送失败，请选择本期变动的记录。", "TaxFileUnmarkValidator_3", "sit-itc-opplugin");
        String bizStatusMess = ResManager.loadKDString("档案编号%s：已导入专项附加扣除数据的记录，不允许撤销标记报送。", "TaxFileUnmarkValidator_4", "sit-itc-opplugin");
        String prepareStatusMess = ResManager.loadKDString("档案编号%s：已数据准备完成的记录，不允许撤销标记报送。", "TaxFileUnmarkValidator_5", "sit-itc-opplugin");
        String calStatusMess = ResManager.loadKDString("档案编号%s：已导入算薪数据，不允许撤销标记报送。", "TaxFileUnmarkValidator_6", "sit-itc-opplugin");
        String taskStart = this.getOption().getVariableValue("taxstartdate");
        String taskEnd = this.getOption().getVariableValue("taxenddate");
        // 个税任务起止日期任一为空时，所有记录均报错
        if (!StringUtils.isEmpty(taskStart) && !StringUtils.isEmpty(taskEnd)) {
            Date taskStartDate = (Date) DateConverter.convert(taskStart, Date.class);
            Date taskEndDate = (Date) DateConverter.convert(taskEnd, Date.class);
            // A null result from either conversion is treated as an unparseable date string.
            if (taskStartDate == null || taskEndDate == null) {
                Arrays.stream(dataEntityArray).forEach(entity -> this.addFatalErrorMessage(entity, dateParseError));
                // 直接返回，不再进行后续的不合法值校验
                return;
            }
            // All row ids are collected so that declare records are read with one IN query instead
            // of once per row.
            List<Long> basicIds = Lists.newArrayListWithCapacity(dataEntityArray.length);
            Arrays.stream(dataEntityArray).forEach(obj -> basicIds.add(obj.getDataEntity().getLong("id")));
            Map<Long, DynamicObject> declareInfoMap = queryDeclareInfos(basicIds);
            for (ExtendedDataEntity dataEntity : dataEntityArray) {
                DynamicObject basicDyn = dataEntity.getDataEntity();
                Date declareMonth = null;
                DynamicObject declareInfo = declareInfoMap.get(basicDyn.getLong("id"));
                if (declareInfo != null) {
                    declareMonth = declareInfo.getDate("declaremonth");
                }
                String declareStatus = basicDyn.getString("declarestatus");
                String bizStatus = basicDyn.getString("bizstatus");
                String prepareStatus = basicDyn.getString("preparestatus");
                String srcRefNumStr = basicDyn.getString("srcrefnum");
                // An empty srcrefnum counts as 0, while a non-numeric value makes Integer.valueOf
                // throw NumberFormatException.
                Integer srcRefNum = 0;
                if (!StringUtils.isEmpty(srcRefNumStr)) {
                    srcRefNum = Integer.valueOf(srcRefNumStr);
                }
                // The else-if chain gives each row at most one message, so a row with
                // declarestatus "0" and srcrefnum "3" reports only the declare-status error.
                if (!StringUtils.equals(declareStatus, "1")) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, declareStatusMess, basicDyn.getString("taxfile.number")));
                } else if (!SitDateUtil.isCover(declareMonth, taskStartDate, taskEndDate)) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, taxTaskPeriodMess, basicDyn.getString("taxfile.number")));
                } else if (StringUtils.equals(bizStatus, "1") && YesOrNoEnum.YES.getCode().equals(basicDyn.getString("taxfile.taxstatus"))) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, bizStatusMess, basicDyn.getString("taxfile.number")));
                } else if (StringUtils.equals(prepareStatus, "1") && YesOrNoEnum.YES.getCode().equals(basicDyn.getString("taxfile.taxstatus"))) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, prepareStatusMess, basicDyn.getString("taxfile.number")));
                } else if (srcRefNum > 0) {
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, calStatusMess, basicDyn.getString("taxfile.number")));
                }
            }
        } else {
            Arrays.stream(dataEntityArray).forEach(entity -> this.addFatalErrorMessage(entity, String.format(Locale.ROOT, taxTaskPeriodNullMess, entity.getDataEntity().getString("taxfile.number"))));
        }
    }


    /**
     * Returns declare records keyed by taxdatabasicid.id, and the map is empty when the query
     * finds nothing. If several records share an id, the one read last replaces the earlier ones.
     */
    private Map<Long, DynamicObject> queryDeclareInfos(List<Long> basicIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        DynamicObject[] query = serviceHelper.query("taxdatabasicid,declaremonth,declarestatus,declareway", new QFilter[]{new QFilter("taxdatabasicid", "in", basicIds)});
        Map<Long, DynamicObject> map = Maps.newHashMapWithExpectedSize(basicIds.size());
        if (query != null && query.length > 0) {
            Arrays.stream(query).forEach(obj -> {
                map.put(obj.getLong("taxdatabasicid.id"), obj);
            });
        }
        return map;
    }
}

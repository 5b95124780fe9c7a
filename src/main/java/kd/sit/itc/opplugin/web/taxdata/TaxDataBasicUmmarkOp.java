/*
 * Clears the manual declaration mark on tax settlement basic data and resets the person
 * declaration records linked to it. The platform first loads the fields listed in
 * onPreparePropertys and runs TaxDataBasicUmarkValidator. Then beginOperationTransaction sets each
 * record's declarestatus to "0", stamps the modifier and modify time, and saves the records. It
 * passes their ids to updateDeclareInfo, which clears the month, status and way on every declare
 * record that references those ids.
 */
package kd.sit.itc.opplugin.web.taxdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.opplugin.validator.taxtask.TaxDataBasicUmarkValidator;

/**
 * 汇算基础数据-取消手工提报标记
 */
public class TaxDataBasicUmmarkOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Only listed fields are loaded onto the entities, so declarestatus, modifytime and
        // modifier must be here for the assignments below to be saved.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxfile");
        fieldKeys.add("taxfile.boid");
        fieldKeys.add("taxfile.number");
        fieldKeys.add("taxfile.declaremonth");
        fieldKeys.add("declarestatus");
        fieldKeys.add("bizstatus");
        fieldKeys.add("preparestatus");
        fieldKeys.add("srcrefnum");
        fieldKeys.add("calstatus");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxDataBasicUmarkValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] basicDyns = args.getDataEntities();
        List<Long> basicIds = new ArrayList<>(10);
        // The user and the timestamp are taken once, so every record in the batch gets the same
        // modifier and modify time.
        long creator = RequestContext.get().getCurrUserId();
        Date operateDate = new Date();
        for(DynamicObject basic : basicDyns){
            basicIds.add(basic.getLong("id"));

            // This is the same "0" that updateDeclareInfo writes to the declare records, which
            // keeps the basic data and its declare records in step.
            basic.set("declarestatus", "0");
            basic.set("modifytime", operateDate);
            basic.set("modifier", creator);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        serviceHelper.save(basicDyns);
        // This runs after the basic data is saved, using the ids collected in the loop above.
        updateDeclareInfo(basicIds);
    }

    // 更新提报记录的提报月、提报状态、提报方式为空值、0、空
    private void updateDeclareInfo(List<Long> basicIds){

        // These are read again here, so the declare records' modify time can differ slightly from
        // the basic data's.
        long creator = RequestContext.get().getCurrUserId();
        Date operateDate = new Date();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        String fields = "declaremonth,declarestatus,declareway,modifytime,modifier";
        // Only the five fields changed below are loaded. The in filter matches every declare
        // record whose taxdatabasicid is one of the processed ids, so a basic record with several
        // declare records has all of them reset.
        DynamicObject[] existDeclareInfos = serviceHelper.query(fields,
                new QFilter[]{new QFilter("taxdatabasicid", QCP.in, basicIds)});
        for(DynamicObject declareInfo : existDeclareInfos){
            declareInfo.set("declaremonth", null);
            declareInfo.set("declarestatus", "0");
            declareInfo.set("declareway", null);
            declareInfo.set("modifytime", operateDate);
            declareInfo.set("modifier", creator);
        }
        serviceHelper.save(existDeclareInfos);
    }
}

// Stand-in for the hsas app's salary service: links each person's salary files (hsas_salaryfile) to a tax file
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 薪资服务：批量关联人员薪资档案与个税档案
 */
final class HsasSalaryService {

    private static final Log LOGGER = LogFactory.getLog(HsasSalaryService.class);

    private HsasSalaryService() {
    }

    /**
     * 把每个人员的薪资档案关联到个税档案（taxfile = 个税档案boid）并保存。
     *
     * @param param data: 人员id -> 个税档案boid；region、dateMap 不影响关联
     * @return success、message，data：每个人员一项 {success, message, person}；
     * 失败项的 message 中 {0} 为人员姓名、{1} 为档案编号，由调用方填入
     */
    static Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> param) {
        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        response.put("success", Boolean.TRUE);
        response.put("message", "");
        response.put("data", items);
        @SuppressWarnings("unchecked")
        Map<Long, Long> personToFile = (Map<Long, Long>) param.get("data");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = helper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("person", "in", personToFile.keySet())});
        String noSalaryFile = ResManager.loadKDString("人员{0}（个税档案{1}）没有薪资档案，无法关联。",
                "HsasSalaryService_0", "sit-sitbp-common");
        List<DynamicObject> linked = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : personToFile.entrySet()) {
            Map<String, Object> item = new HashMap<>();
            item.put("person", entry.getKey());
            int count = 0;
            for (DynamicObject salaryFile : salaryFiles) {
                if (salaryFile.getLong("person.id") == entry.getKey()) {
                    salaryFile.set("taxfile", entry.getValue());
                    linked.add(salaryFile);
                    count++;
                }
            }
            item.put("success", count > 0);
            item.put("message", count > 0 ? "" : noSalaryFile);
            items.add(item);
        }
        helper.save(linked.toArray(new DynamicObject[0]));
        LOGGER.info("batchRelateSalaryTaxFile: persons={}, salary files linked={}", personToFile.size(), linked.size());
        return response;
    }
}

// Stand-in for the HR base platform: the history model (save a row as a new version, effective at once)
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.DateUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();
    private static final Set<String> KEEP = Set.of("id", "boid", "iscurrentversion");

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * 每行成为其 boid 的一个新版本（新 id，非当前版本，失效日期 2999-12-31，生效日期晚于今天时为待生效）；
     * 前一版本的失效日期改为新版本生效日期的前一天（没有前一版本时，当前版本行生效更早的期间先存为一个版本）；
     * 当前版本行（id == boid）取新版本的字段值。
     */
    public void hisVersionChange(HisVersionParamBo param) {
        String entity = param.getEntityNumber();
        Date tomorrow = addDays(DateUtils.parseDate(DateUtils.formatDate(new Date(), "yyyy-MM-dd")), 1);
        for (DynamicObject version : param.getHisDyns()) {
            long boid = version.getLong("boid");
            Date bsed = version.getDate("bsed");
            version.set("id", Database.genIds(1)[0]);
            version.set("iscurrentversion", false);
            version.set("bsled", DateUtils.parseDate("2999-12-31"));
            version.set("datastatus", bsed != null && !bsed.before(tomorrow) ? "0" : "1");

            DynamicObject previous = null;
            for (DynamicObject row : Database.loadAll(entity)) {
                Date rowBsed = row.getDate("bsed");
                if (row.getLong("boid") == boid && !row.getBoolean("iscurrentversion") && bsed != null
                        && rowBsed != null && rowBsed.before(bsed)
                        && (previous == null || rowBsed.after(previous.getDate("bsed")))) {
                    previous = row;
                }
            }
            DynamicObject current = Database.load(entity, boid);
            boolean hasCurrent = current != null && current.getBoolean("iscurrentversion");
            if (previous == null && hasCurrent && bsed != null && current.getDate("bsed") != null
                    && current.getDate("bsed").before(bsed)) {
                // 没有更早的版本：当前版本行自身的期间先保存为一个版本
                previous = Database.load(entity, boid);
                previous.set("id", Database.genIds(1)[0]);
                previous.set("iscurrentversion", false);
            }
            if (previous != null) {
                previous.set("bsled", addDays(bsed, -1));
                Database.save(previous);
            }
            Database.save(version);

            if (hasCurrent) {
                copyFields(version, current);
                Database.save(current);
            }
        }
    }

    // 历史模型的实体（个税档案）没有分录
    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (String name : from.getDataEntityType().getProperties().keySet()) {
            if (!KEEP.contains(name)) {
                to.set(name, from.get(name));
            }
        }
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}

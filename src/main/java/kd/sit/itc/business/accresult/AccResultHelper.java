/*
 * Deletes, in one filtered delete, the accumulation detail rows in itc_accdetail whose accresult
 * link points at any of the given result ids.
 */
package kd.sit.itc.business.accresult;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 累计结果服务
 */
public class AccResultHelper {

    private AccResultHelper() {
    }

    /**
     * 删除累计结果的累计明细
     *
     * @param accResultIds 累计结果id
     */
    public static void deleteAccDetailByAccResultIds(Set<Long> accResultIds) {
        new HRBaseServiceHelper("itc_accdetail").deleteByFilter(
                new QFilter[]{new QFilter("accresult.id", "in", accResultIds)});
    }
}

// Replacement for the base module kd.sit.sitbp: a date range (null end = open)
package kd.sit.sitbp.common.model;

import java.util.Date;

/**
 * 日期区间，null表示不限
 */
public class DateRange {
    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}

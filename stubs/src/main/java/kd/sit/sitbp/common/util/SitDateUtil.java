// Replacement for the base module kd.sit.sitbp: day and month arithmetic on dates
package kd.sit.sitbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具：按天比较，忽略时分秒
 */
public class SitDateUtil {

    private SitDateUtil() {
    }

    /**
     * yyyyMMdd，null为0
     */
    public static int toYearMonthDay(Date date) {
        if (date == null) {
            return 0;
        }
        LocalDate day = toLocalDate(date);
        return day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth();
    }

    /**
     * yyyyMM，null为0
     */
    public static int toYearMonth(Date date) {
        if (date == null) {
            return 0;
        }
        LocalDate day = toLocalDate(date);
        return day.getYear() * 100 + day.getMonthValue();
    }

    /**
     * 日期是否落在区间内（含两端）；区间端点为null表示不限，日期为null时不在区间内
     */
    public static boolean isCover(Date date, Date startDate, Date endDate) {
        if (date == null) {
            return false;
        }
        int day = toYearMonthDay(date);
        return (startDate == null || toYearMonthDay(startDate) <= day)
                && (endDate == null || day <= toYearMonthDay(endDate));
    }

    /**
     * 两个区间是否有交集（含两端）；端点为null表示不限
     */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return (start1 == null || end2 == null || toYearMonthDay(start1) <= toYearMonthDay(end2))
                && (start2 == null || end1 == null || toYearMonthDay(start2) <= toYearMonthDay(end1));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

// Stand-in for the HR base platform: date utilities
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** 按日比较：date 的日期早于 other 的日期 */
    public static boolean dayBefore(Date date, Date other) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(date).compareTo(day.format(other)) < 0;
    }

    /** "yyyy-MM-dd"，默认时区 */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}

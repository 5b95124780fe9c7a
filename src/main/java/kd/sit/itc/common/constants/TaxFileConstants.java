/*
 * Shared tax file constants. START_EMPDATE is midnight of its day in the JVM's default time zone,
 * so its instant depends on the server's zone setting.
 */
package kd.sit.itc.common.constants;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 个税档案常量
 */
public final class TaxFileConstants {

    /**
     * 可填写入职年度就业情形的最早任职受雇日期：2020-07-01
     */
    public static final Date START_EMPDATE =
            Date.from(LocalDate.of(2020, 7, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());

    /**
     * 任职受雇从业类型 1010（雇员）的id
     */
    public static final Long EMPTYPE_1010 = 1010L;

    /**
     * 国家“中国”的id
     */
    public static final long CHINA_ID = 1000001L;

    private TaxFileConstants() {
    }
}

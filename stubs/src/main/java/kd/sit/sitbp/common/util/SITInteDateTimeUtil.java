// Replacement for the base module kd.sit.sitbp: formats the value of a date field for messages
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期字段的显示格式
 */
public class SITInteDateTimeUtil {

    private SITInteDateTimeUtil() {
    }

    /**
     * 按字段的显示格式（日期字段均为yyyy-MM-dd）格式化，null为空串
     *
     * @param entityNumber 实体
     * @param field        字段
     * @param date         值
     */
    public static String formatDate(String entityNumber, String field, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

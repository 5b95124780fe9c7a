// Replacement for the base module kd.sit.sitbp: converts text to a Date
package kd.sit.sitbp.common.util.datatype;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期转换
 */
public class DateConverter {

    /** 依次尝试的格式 */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    private DateConverter() {
    }

    /**
     * 转为日期
     *
     * @param value 日期或文本
     * @param type  目标类型，只支持Date
     * @return 日期；null或无法解析时为null
     */
    public static Object convert(Object value, Class<?> type) {
        if (type != Date.class) {
            throw new IllegalArgumentException("DateConverter converts to Date only: " + type);
        }
        if (value == null || value instanceof Date) {
            return value;
        }
        String text = value.toString().trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}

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
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private DateConverter() {
    }

    /**
     * 文本转为日期
     *
     * @param value 文本
     * @param type  目标类型，只支持Date
     * @return 日期；无法解析时为null
     */
    public static Object convert(Object value, Class<?> type) {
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

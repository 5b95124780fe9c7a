// Stand-in for the host platform: object utilities
package kd.bos.dataentity.utils;

public class ObjectUtils {
    private ObjectUtils() {
    }

    /** null 与空串为空（调用方只传文本与引用） */
    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }
}

// Replacement for the base module kd.sit.sitbp: one item of a batch result (data and message)
package kd.sit.sitbp.common.util;

/**
 * 批量结果中的一项
 */
public class ResultItem<T> {
    private final T data;
    private final String message;

    public ResultItem(T data, String message) {
        this.data = data;
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}

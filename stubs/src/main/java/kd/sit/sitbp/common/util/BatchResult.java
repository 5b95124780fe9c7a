// Replacement for the base module kd.sit.sitbp: result of a batch call (overall success and message, failed items)
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量调用结果。整体的成功标志与失败项相互独立：addFail 不改变整体结果。
 */
public class BatchResult<T> {
    private boolean success = true;
    private String message;
    private final List<ResultItem<T>> failResults = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 记录一项失败
     */
    public void addFail(T data, String message) {
        failResults.add(new ResultItem<>(data, message));
    }

    /**
     * 失败项，按加入顺序
     */
    public List<ResultItem<T>> getFailResultOriginal() {
        return failResults;
    }
}

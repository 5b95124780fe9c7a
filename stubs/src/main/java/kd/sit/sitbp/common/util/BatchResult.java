// Replacement for the base module kd.sit.sitbp: result of a batch call (overall success and message, failed items)
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量调用结果。整体结果与失败项相互独立：addFail 不改变整体结果；
 * 这里的批量调用（档案拆分、附加信息采集）只有逐项失败，整体总是成功。
 */
public class BatchResult<T> {
    private final List<ResultItem<T>> failResults = new ArrayList<>();

    public boolean isSuccess() {
        return true;
    }

    /**
     * 整体失败时的提示，整体成功时为空
     */
    public String getMessage() {
        return null;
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

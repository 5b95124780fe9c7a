// Replacement for the base module kd.sit.sitbp: result of one call (success and message)
package kd.sit.sitbp.common.util;

/**
 * 调用结果
 */
public class BaseResult<T> {
    private final boolean success;
    private final String message;

    public BaseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

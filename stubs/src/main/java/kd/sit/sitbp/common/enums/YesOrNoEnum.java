// Replacement for the base module kd.sit.sitbp: the yes code "1"
package kd.sit.sitbp.common.enums;

/**
 * 是否
 */
public enum YesOrNoEnum {
    YES("1");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 是否为“是”（"1"）
     */
    public static boolean isYes(String code) {
        return YES.code.equals(code);
    }
}

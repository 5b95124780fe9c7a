// Replacement for the base module kd.sit.sitbp: data status codes of versioned rows
package kd.sit.sitbp.common.enums;

/**
 * 数据状态
 */
public enum DataStatusEnum {
    /** 待生效 */
    TO_EFFECT("0"),
    /** 生效中 */
    EFFECTING("1");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

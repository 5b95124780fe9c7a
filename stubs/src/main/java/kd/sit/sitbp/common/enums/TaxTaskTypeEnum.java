// Replacement for the base module kd.sit.sitbp: tax task types
package kd.sit.sitbp.common.enums;

/**
 * 个税任务类型
 */
public enum TaxTaskTypeEnum {
    /** 本地计税 */
    LOCAL_CAL("1");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

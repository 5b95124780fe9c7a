// Replacement for the base module kd.sit.sitbp: guide steps of tax data basic rows and their status fields
package kd.sit.sitbp.business.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个税任务引导步骤，每步一个状态字段
 */
public enum TaxTaskGuideOpEnum {
    /** 业务数据（专项附加扣除）导入 */
    BIZ("bizstatus"),
    /** 数据准备 */
    PREPARE("preparestatus"),
    /** 算税 */
    CAL("calstatus"),
    /** 报送 */
    DECLARE("declarestatus");

    /** 初始状态 */
    private static final String INIT_STATUS = "0";

    private final String statusField;

    TaxTaskGuideOpEnum(String statusField) {
        this.statusField = statusField;
    }

    /**
     * 各步骤状态恢复为初始状态
     *
     * @param taxDataBasic 汇算基础数据
     */
    public static void initStatus(DynamicObject taxDataBasic) {
        for (TaxTaskGuideOpEnum step : values()) {
            taxDataBasic.set(step.statusField, INIT_STATUS);
        }
    }
}

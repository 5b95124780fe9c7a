// Replacement for the base module kd.sit.sitbp: reasons a tax task may not be deleted
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 个税任务删除检查类型
 */
public enum TaxTaskCheckTypeEnum {
    /** 任务已有个税记录 */
    EXIST_TAX_RECORD("存在个税记录", "TaxTaskCheckTypeEnum_0"),
    /** 任务已有个税源数据 */
    EXIST_TAX_RAW_DATA("存在个税源数据", "TaxTaskCheckTypeEnum_1");

    private final I18nParam i18nParam;

    TaxTaskCheckTypeEnum(String description, String resourceKey) {
        this.i18nParam = new I18nParam(description, resourceKey);
    }

    public I18nParam getI18nParam() {
        return i18nParam;
    }

    /**
     * 多语言描述
     */
    public static final class I18nParam {
        private final String description;
        private final String resourceKey;

        private I18nParam(String description, String resourceKey) {
            this.description = description;
            this.resourceKey = resourceKey;
        }

        public String getDescription() {
            return ResManager.loadKDString(description, resourceKey, "sit-sitbp-common");
        }
    }
}

// Replacement for the base module kd.sit.sitbp: credential types (ids of hrpi_credentialstype) and the other-ID rule
package kd.sit.sitbp.common.enums;

/**
 * 证件类型
 */
public enum CredentialsTypeEnum {
    /** 居民身份证 */
    IDENTITY_1010(1010L),
    /** 港澳居民来往内地通行证 */
    HKM_PASS_1030(1030L),
    /** 港澳居民居住证 */
    HKM_RESIDENCE_1060(1060L);

    private final long id;

    CredentialsTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * 证件类型id是否为本类型
     */
    public boolean match(Long credentialsTypeId) {
        return credentialsTypeId != null && credentialsTypeId == id;
    }

    /**
     * 是否居民身份证
     */
    public static boolean isId1010(Long credentialsTypeId) {
        return IDENTITY_1010.match(credentialsTypeId);
    }

    /**
     * 境外人员证件要求的“其他证件类型”：港澳居民居住证须同时填写港澳居民来往内地通行证。
     *
     * @param credentialsTypeId 人员证件类型id
     * @param countryId         计税国家id（只有中国的规则）
     * @return 要求的其他证件类型id，没有要求时为null
     */
    public static Long getMapForeign(Long credentialsTypeId, long countryId) {
        return HKM_RESIDENCE_1060.match(credentialsTypeId) ? HKM_PASS_1030.id : null;
    }
}

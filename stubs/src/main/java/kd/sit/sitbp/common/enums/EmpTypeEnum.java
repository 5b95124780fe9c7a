// Replacement for the base module kd.sit.sitbp: employment types (ids of sitbs_emptype)
package kd.sit.sitbp.common.enums;

/**
 * 任职受雇从业类型
 */
public enum EmpTypeEnum {
    /** 雇员 */
    EMP_TYPE_1010(1010L),
    /** 保险营销员 */
    EMP_TYPE_1020(1020L),
    /** 证券经纪人 */
    EMP_TYPE_1030(1030L),
    /** 其他 */
    EMP_TYPE_1050(1050L);

    private final long id;

    EmpTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}

// Replacement for the base module kd.sit.sitbp: the fields of a tax file or sub-info entity that the sub-info work reads
package kd.sit.sitbp.common.api;

import java.util.Map;

/**
 * 个税档案及其子表的信息服务
 */
public interface TaxFileInfoService {

    /**
     * 子表业务读取的字段（键与值均为字段名）
     */
    Map<String, String> propMappings();
}

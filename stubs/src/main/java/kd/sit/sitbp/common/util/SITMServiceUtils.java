// Replacement for the base module kd.sit.sitbp: calls the services of other apps (here the iit and hsas stand-ins)
package kd.sit.sitbp.common.util;

import java.util.Map;

/**
 * 微服务调用
 */
public class SITMServiceUtils {

    private SITMServiceUtils() {
    }

    /**
     * 调用个税（iit）应用的服务：只有 IitPersonService.findByIdsAndDateRanges
     */
    @SuppressWarnings("unchecked")
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        return IitPersonService.findByIdsAndDateRanges((Map<Long, Map<String, Object>>) params[0]);
    }

    /**
     * 调用薪资（hsas）应用的服务：只有 IHSASService.batchRelateSalaryTaxFile
     */
    @SuppressWarnings("unchecked")
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        return HsasSalaryService.batchRelateSalaryTaxFile((Map<String, Object>) params[0]);
    }
}

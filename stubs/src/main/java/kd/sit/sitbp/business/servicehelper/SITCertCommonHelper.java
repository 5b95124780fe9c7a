// Stand-in for the tax-calculation certificate (licence) service: always refuses
package kd.sit.sitbp.business.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计税证书服务。计税证书是按人员发放的许可；此处没有许可，所以校验时每个人员都不通过，申请与释放都被拒绝。
 * 没有任何设置、日期或类能让它放行。
 */
public class SITCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(SITCertCommonHelper.class);

    /** 计税证书所属应用 */
    private static final long TAX_APP_ID = 1L;

    private SITCertCommonHelper() {
    }

    /**
     * 计税国家对应的证书应用信息（app.id）
     */
    public static DynamicObject queryAppInfoByCountryId(long countryId) {
        DynamicObject appInfo = new DynamicObject(EntityMetadataCache.getDataEntityType("sitbp_certappinfo"));
        appInfo.set("app", TAX_APP_ID);
        return appInfo;
    }

    /**
     * 校验人员能否申请计税证书：全部不通过
     *
     * @return failList：不通过的人员（全部），message：拒绝信息，msg：{showMessageType, showMessage "false", message}
     */
    public static Map<String, Object> verifyCertForApply(String appId, String entityNumber, List<Long> personIds) {
        String refusal = refusal();
        Set<Long> failList = new LinkedHashSet<>(personIds);
        Map<String, String> msg = new HashMap<>();
        msg.put("showMessageType", "0");
        msg.put("showMessage", "false");
        msg.put("message", refusal);
        Map<String, Object> result = new HashMap<>();
        result.put("failList", failList);
        result.put("message", refusal);
        result.put("msg", msg);
        LOGGER.info("[cert] verifyCertForApply refused: app={}, entity={}, persons={}", appId, entityNumber, failList);
        return result;
    }

    /**
     * 申请计税证书：拒绝
     */
    public static Map<String, Object> applyCert(String appId, String entityNumber, List<Long> personIds) {
        LOGGER.info("[cert] applyCert refused: app={}, entity={}, persons={}", appId, entityNumber, personIds);
        return refused();
    }

    /**
     * 释放计税证书：拒绝
     */
    public static Map<String, Object> releaseCert(String appId, String entityNumber, List<Long> personIds) {
        LOGGER.info("[cert] releaseCert refused: app={}, entity={}, persons={}", appId, entityNumber, personIds);
        return refused();
    }

    private static Map<String, Object> refused() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("message", refusal());
        return result;
    }

    private static String refusal() {
        return ResManager.loadKDString("没有计税证书许可，不能为人员申请或使用计税证书。", "SITCertCommonHelper_0", "sit-sitbp-business");
    }
}

// Replacement for the base module kd.sit.sitbp: format checks of phone numbers and credential numbers
package kd.sit.sitbp.common.util;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;

/**
 * 格式校验
 */
public class SITFormatUtils {

    /** 中国大陆手机号：1开头，第二位3-9，共11位 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** 证件类型id -> 号码格式及格式错误提示 */
    private static final Map<String, CertfRule> CERTF_RULES = Map.of(
            // 18位：17位数字加数字或X
            String.valueOf(CredentialsTypeEnum.IDENTITY_1010.getId()),
            new CertfRule("^\\d{17}[\\dXx]$", "居民身份证号码格式错误。", "SITFormatUtils_0"),
            // H或M开头，后接8位或10位数字
            String.valueOf(CredentialsTypeEnum.HKM_PASS_1030.getId()),
            new CertfRule("^[HM]\\d{8}(\\d{2})?$", "港澳居民来往内地通行证号码格式错误。", "SITFormatUtils_1"),
            // 810000（香港）或820000（澳门）开头的18位
            String.valueOf(CredentialsTypeEnum.HKM_RESIDENCE_1060.getId()),
            new CertfRule("^8[12]0000\\d{11}[\\dXx]$", "港澳居民居住证号码格式错误。", "SITFormatUtils_2"));

    private SITFormatUtils() {
    }

    /**
     * 是否中国大陆手机号
     */
    public static boolean checkPhone(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /**
     * 按证件类型校验证件号码格式
     *
     * @param certfTypeId 证件类型id（文本）
     * @param number      证件号码
     * @return 格式正确或类型没有格式要求时为空串，否则为提示
     */
    public static String certfTypeCheck(String certfTypeId, String number) {
        CertfRule rule = CERTF_RULES.get(certfTypeId);
        if (rule == null || rule.pattern.matcher(number).matches()) {
            return "";
        }
        return ResManager.loadKDString(rule.message, rule.resourceKey, "sit-sitbp-common");
    }

    /**
     * 证件号码格式及其错误提示
     */
    private record CertfRule(Pattern pattern, String message, String resourceKey) {
        CertfRule(String regex, String message, String resourceKey) {
            this(Pattern.compile(regex), message, resourceKey);
        }
    }
}

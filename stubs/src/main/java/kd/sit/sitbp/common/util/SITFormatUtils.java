// Replacement for the base module kd.sit.sitbp: format checks of phone numbers and credential numbers
package kd.sit.sitbp.common.util;

import java.util.HashMap;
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

    /** 证件类型id -> 号码格式 */
    private static final Map<Long, Pattern> CERTF_PATTERNS = new HashMap<>();

    /** 证件类型id -> 格式错误提示 */
    private static final Map<Long, String[]> CERTF_MESSAGES = new HashMap<>();

    static {
        // 18位：17位数字加数字或X
        CERTF_PATTERNS.put(CredentialsTypeEnum.IDENTITY_1010.getId(), Pattern.compile("^\\d{17}[\\dXx]$"));
        CERTF_MESSAGES.put(CredentialsTypeEnum.IDENTITY_1010.getId(),
                new String[]{"居民身份证号码格式错误。", "SITFormatUtils_0"});
        // H或M开头，后接8位或10位数字
        CERTF_PATTERNS.put(CredentialsTypeEnum.HKM_PASS_1030.getId(), Pattern.compile("^[HM]\\d{8}(\\d{2})?$"));
        CERTF_MESSAGES.put(CredentialsTypeEnum.HKM_PASS_1030.getId(),
                new String[]{"港澳居民来往内地通行证号码格式错误。", "SITFormatUtils_1"});
        // 810000（香港）或820000（澳门）开头的18位
        CERTF_PATTERNS.put(CredentialsTypeEnum.HKM_RESIDENCE_1060.getId(), Pattern.compile("^8[12]0000\\d{11}[\\dXx]$"));
        CERTF_MESSAGES.put(CredentialsTypeEnum.HKM_RESIDENCE_1060.getId(),
                new String[]{"港澳居民居住证号码格式错误。", "SITFormatUtils_2"});
    }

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
        Long typeId;
        try {
            typeId = Long.valueOf(certfTypeId.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
        Pattern pattern = CERTF_PATTERNS.get(typeId);
        if (pattern == null || (number != null && pattern.matcher(number).matches())) {
            return "";
        }
        String[] message = CERTF_MESSAGES.get(typeId);
        return ResManager.loadKDString(message[0], message[1], "sit-sitbp-common");
    }
}

// Stand-in for the host platform: a code rule (prefix + zero-padded serial number)
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;
    private final int serialLength;

    public CodeRuleInfo(String prefix, int serialLength) {
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    /** 编码 = 前缀 + 恰好 serialLength 位数字 */
    public boolean matches(String number) {
        return number.startsWith(prefix)
                && number.substring(prefix.length()).matches("\\d{" + serialLength + "}");
    }
}

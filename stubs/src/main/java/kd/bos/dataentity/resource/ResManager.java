// Stand-in for the host platform: localized texts (the given text itself)
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    private ResManager() {
    }

    /** 返回原文；给出参数时按 MessageFormat 填充 {0}.. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}

// Stand-in for the host platform: service lookup (the code rule service only)
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        ICodeRuleService service = (obj, number, rule) -> rule.matches(number);
        return type.cast(service);
    }
}

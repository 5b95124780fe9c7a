// Stand-in for the host platform: operation option (string variables)
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * 变量值，没有时为 null
     */
    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        String value = variables.get(key);
        return value == null ? defaultValue : value;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}

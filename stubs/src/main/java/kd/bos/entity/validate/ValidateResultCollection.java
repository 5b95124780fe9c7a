// Stand-in for the host platform: validation messages of one operation, per data index
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ValidateResultCollection {
    private final Map<Integer, List<String>> messages = new TreeMap<>();

    /**
     * 记录一条错误信息
     */
    public void addError(int dataIndex, String message) {
        messages.computeIfAbsent(dataIndex, k -> new ArrayList<>()).add(message);
    }

    public List<String> getMessages(int dataIndex) {
        return messages.getOrDefault(dataIndex, Collections.emptyList());
    }

    /**
     * 到目前为止有错误的数据索引
     */
    public HashSet<Integer> getErrorDataIndexs() {
        return new HashSet<>(messages.keySet());
    }
}

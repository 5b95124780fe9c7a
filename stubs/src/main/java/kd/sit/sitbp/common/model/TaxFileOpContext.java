// Replacement for the base module kd.sit.sitbp: state shared by one tax-file operation's validators and end event
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个税档案操作上下文：一次操作一个，由操作插件、其校验器及结束事件共用。
 * 失败信息、附加信息及待保存的子表信息都以档案id为键。
 */
public class TaxFileOpContext {

    /** 操作参数 */
    private final Map<String, String> optionParas = new HashMap<>();

    /** 档案id -> 失败信息 */
    private final Map<Long, String> errorMsg = new LinkedHashMap<>();

    /** 实体 -> (档案id -> 数据) */
    private final Map<String, Map<Long, DynamicObject>> extraInfo = new LinkedHashMap<>();

    /** 档案id -> (子表实体 -> 随档案传入、待保存的子表数据) */
    private final Map<Long, Map<String, DynamicObject>> heldSubInfo = new LinkedHashMap<>();

    /** 记住的档案 -> 记下时的id */
    private final Map<DynamicObject, Long> rememberedIds = new IdentityHashMap<>();

    private String opKey;

    public void putOptionPara(String key, String value) {
        optionParas.put(key, value);
    }

    /**
     * 操作参数，没有时为null
     */
    public String getOptionPara(String key) {
        return optionParas.get(key);
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    /**
     * 操作标识，未设置时为null
     */
    public String getOpKey() {
        return opKey;
    }

    /**
     * 档案失败；同一档案的多条信息依次拼接
     */
    public void taxFileFail(long taxFileId, String message) {
        String old = errorMsg.get(taxFileId);
        if (old == null || old.isEmpty()) {
            errorMsg.put(taxFileId, message);
        } else if (message != null && !old.contains(message)) {
            errorMsg.put(taxFileId, old + " " + message);
        }
    }

    public boolean isFailed(long taxFileId) {
        return errorMsg.containsKey(taxFileId);
    }

    /**
     * 档案id -> 失败信息
     */
    public Map<Long, String> getErrorMsg() {
        return errorMsg;
    }

    /**
     * 加入附加信息，与该实体已有的合并（同一档案以新的为准）
     */
    public void addExtraInfo(String entityNumber, Map<Long, DynamicObject> info) {
        extraInfo.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).putAll(info);
    }

    /**
     * 实体 -> (档案id -> 数据)
     */
    public Map<String, Map<Long, DynamicObject>> getExtraInfo() {
        return extraInfo;
    }

    /**
     * 某实体的附加信息（档案id -> 数据），没有时为null
     */
    public Map<Long, DynamicObject> getInfo(String entityNumber) {
        return extraInfo.get(entityNumber);
    }

    /**
     * 为新档案填入id（boid为0时也填入），并记住该档案
     */
    public void fillId(DynamicObject taxFile, long id) {
        taxFile.set("id", id);
        if (taxFile.getLong("boid") == 0L) {
            taxFile.set("boid", id);
        }
        rememberedIds.put(taxFile, id);
    }

    /**
     * 记住的档案中id已变化的（如导入拆单后成为新版本），把旧id下的失败信息、附加信息、待保存子表信息移到新id下
     */
    public void reMappingFileId() {
        for (Map.Entry<DynamicObject, Long> entry : rememberedIds.entrySet()) {
            long oldId = entry.getValue();
            long newId = entry.getKey().getLong("id");
            if (oldId == newId) {
                continue;
            }
            String message = errorMsg.remove(oldId);
            if (message != null) {
                taxFileFail(newId, message);
            }
            for (Map<Long, DynamicObject> info : extraInfo.values()) {
                DynamicObject row = info.remove(oldId);
                if (row != null) {
                    info.put(newId, row);
                }
            }
            Map<String, DynamicObject> held = heldSubInfo.remove(oldId);
            if (held != null) {
                heldSubInfo.put(newId, held);
            }
            entry.setValue(newId);
        }
    }

    /**
     * 记住档案及其当前id（已记住的不变），以便id变化后重新映射
     */
    void remember(DynamicObject taxFile) {
        rememberedIds.putIfAbsent(taxFile, taxFile.getLong("id"));
    }

    /**
     * 暂存随档案传入的子表数据
     */
    void holdSubInfo(long taxFileId, Map<String, DynamicObject> rows) {
        heldSubInfo.put(taxFileId, rows);
    }

    /**
     * 档案暂存的子表数据（实体 -> 数据），没有时为空
     */
    Map<String, DynamicObject> getHeldSubInfo(long taxFileId) {
        Map<String, DynamicObject> held = heldSubInfo.get(taxFileId);
        return held == null ? new LinkedHashMap<>() : held;
    }
}

// Replacement for the base module kd.sit.sitbp: elapsed-time logger, start/end paired by name
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;

/**
 * 耗时日志：start 与 end 按名称配对，end 时记录耗时（毫秒）
 */
public class EffectLogger {
    private final String scene;
    private final String owner;
    private final Log log;
    /** 名称 -> 开始时间（纳秒） */
    private final Map<String, Long> starts = new HashMap<>();

    public EffectLogger(String scene, String owner, Log log) {
        this.scene = scene;
        this.owner = owner;
        this.log = log;
    }

    public void start(String name) {
        starts.put(name, System.nanoTime());
    }

    public void end(String name) {
        log.info("[{}] {} {} use time: {} ms", scene, owner, name, (System.nanoTime() - starts.remove(name)) / 1_000_000L);
    }

    public void log(String text) {
        log.info("[{}] {} {}", scene, owner, text);
    }
}

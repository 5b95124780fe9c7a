// Stand-in for the host platform: code rules kept as rows of bos_coderule, recycled numbers in bos_coderecycle
package kd.bos.servicehelper.coderule;

import java.util.List;
import host.Database;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** 实体的编码规则；没有时为 null */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        // The obj and orgId arguments play no part in this stub: the rule is the first
        // bos_coderule row whose entitynumber matches, so every organization and every data object
        // gets the same prefix and serial length. The platform can choose a code rule by
        // organization and by the data object.
        DynamicObject rule = ruleRow(entity);
        return rule == null ? null : new CodeRuleInfo(rule.getString("prefix"), rule.getInt("seriallength"));
    }

    /** 先用回收的编码（最早的先用），否则 前缀 + 补零流水号 */
    public static void injectNumbers(String entity, List<DynamicObject> objs) {
        DynamicObject rule = ruleRow(entity);
        if (rule == null) {
            return;
        }
        List<DynamicObject> recycled = recycledRows(entity);
        for (DynamicObject obj : objs) {
            if (!recycled.isEmpty()) {
                DynamicObject first = recycled.remove(0);
                obj.set("number", first.getString("number"));
                Database.delete("bos_coderecycle", first.getLong("id"));
                continue;
            }
            int serial = Math.max(rule.getInt("nextserial"), 1);
            obj.set("number", String.format("%s%0" + rule.getInt("seriallength") + "d", rule.getString("prefix"), serial));
            rule.set("nextserial", serial + 1);
        }
        Database.save(rule);
    }

    /** 回收符合编码规则的编码 */
    public static void recycleBatchNumber(String entity, DynamicObject[] objs, String orgId, String[] numbers) {
        // The objs and orgId arguments are ignored here as well. A number goes into
        // bos_coderecycle only when the entity's rule accepts it and the entity does not already
        // list it there.
        CodeRuleInfo rule = getCodeRule(entity, null, null);
        if (rule == null) {
            return;
        }
        for (String number : numbers) {
            boolean known = recycledRows(entity).stream().anyMatch(row -> row.getString("number").equals(number));
            if (rule.matches(number) && !known) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderecycle"));
                row.set("entitynumber", entity);
                row.set("number", number);
                Database.save(row);
            }
        }
    }

    private static DynamicObject ruleRow(String entity) {
        return Database.loadAll("bos_coderule").stream()
                .filter(row -> entity.equals(row.getString("entitynumber"))).findFirst().orElse(null);
    }

    private static List<DynamicObject> recycledRows(String entity) {
        List<DynamicObject> rows = Database.loadAll("bos_coderecycle");
        rows.removeIf(row -> !entity.equals(row.getString("entitynumber")));
        return rows;
    }
}

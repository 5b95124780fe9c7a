// Stand-in for the host platform: entity schemas, read from metadata/<entity>.json on the class path
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return CACHE.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entity) {
        String path = "metadata/" + entity + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No schema for entity " + entity + " (" + path + ")");
            }
            JsonNode root = new ObjectMapper().readTree(in);
            String display = root.path("displayName").asText(entity);
            return new MainEntityType(entity, display, fields(root.path("fields")));
        } catch (IOException e) {
            throw new IllegalStateException("Bad schema " + path + ": " + e.getMessage(), e);
        }
    }

    private static DataEntityPropertyCollection fields(JsonNode node) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        props.put("id", new DataEntityProperty("id", "long", null, null));
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            String name = field.getKey();
            JsonNode value = field.getValue();
            DataEntityProperty prop;
            if (value.isObject()) {
                // 分录：嵌套字段表
                prop = new DataEntityProperty(name, "entry", null, new MainEntityType(name, name, fields(value)));
            } else if (value.asText().startsWith("ref:")) {
                prop = new DataEntityProperty(name, "ref", value.asText().substring(4), null);
            } else {
                prop = new DataEntityProperty(name, value.asText(), null, null);
            }
            props.put(name, prop);
        }
        return props;
    }
}

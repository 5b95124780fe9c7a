// Stand-in for the host platform: entity schemas, read from metadata/<entity>.json on the class path
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();
    private static final Set<String> TYPES = Set.of("text", "long", "int", "decimal", "boolean", "date");

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = CACHE.get(entity);
        if (type == null) {
            type = read(entity);
            CACHE.put(entity, type);
        }
        return type;
    }

    private static MainEntityType read(String entity) {
        String path = "metadata/" + entity + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No schema for entity " + entity + " (" + path + ")");
            }
            JsonNode root = new ObjectMapper().readTree(in);
            String display = root.path("displayName").asText(entity);
            return new MainEntityType(entity, display, fields(entity, root.path("fields")));
        } catch (IOException e) {
            throw new IllegalStateException("Bad schema " + path + ": " + e.getMessage(), e);
        }
    }

    private static DataEntityPropertyCollection fields(String entity, JsonNode node) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        props.put("id", new DataEntityProperty("id", "long", null, null));
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            String name = field.getKey();
            JsonNode value = field.getValue();
            DataEntityProperty prop;
            if (value.isObject()) {
                // 分录：嵌套字段表
                prop = new DataEntityProperty(name, "entry", null,
                        new MainEntityType(name, name, fields(entity + "." + name, value)));
            } else if (value.asText().startsWith("ref:")) {
                prop = new DataEntityProperty(name, "ref", value.asText().substring(4), null);
            } else if (TYPES.contains(value.asText())) {
                prop = new DataEntityProperty(name, value.asText(), null, null);
            } else {
                throw new IllegalArgumentException("Unknown type '" + value + "' of " + entity + "." + name);
            }
            props.put(name, prop);
        }
        return props;
    }
}

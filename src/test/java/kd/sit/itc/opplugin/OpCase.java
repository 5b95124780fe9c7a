package kd.sit.itc.opplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import host.Database;
import host.OperationRunner;

/**
 * Runs a case through the host runner on the shared base data (src/test/resources/base.json):
 * the case's own "data" rows are added to the base rows of the same entity.
 */
public final class OpCase {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OpCase() {
    }

    @SuppressWarnings("unchecked")
    public static OperationRunner.Result run(String caseJson) {
        try (InputStream in = OpCase.class.getResourceAsStream("/base.json")) {
            Map<String, Object> base = MAPPER.readValue(in, Map.class);
            Map<String, Object> testCase = MAPPER.readValue(caseJson, Map.class);
            Map<String, Object> data = (Map<String, Object>) testCase.getOrDefault("data", Map.of());
            data.forEach((entity, rows) -> ((List<Object>) base.computeIfAbsent(entity, k -> new ArrayList<>()))
                    .addAll((List<Object>) rows));
            testCase.put("data", base);
            return OperationRunner.run(MAPPER.writeValueAsString(testCase));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tables after the run as a case's "data" (dates as yyyy-MM-dd), the data of a next run. */
    public static String tables() {
        Map<String, Object> data = new TreeMap<>();
        Database.entities().forEach(entity -> data.put(entity, Database.rows(entity)));
        try {
            return MAPPER.copy().setDateFormat(new SimpleDateFormat("yyyy-MM-dd")).writeValueAsString(data);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored rows of an entity after the run. */
    public static List<Map<String, Object>> rows(String entity) {
        return Database.rows(entity);
    }

    /** The stored row with this id, or null. */
    public static Map<String, Object> row(String entity, long id) {
        return rows(entity).stream().filter(r -> Long.valueOf(id).equals(r.get("id"))).findFirst().orElse(null);
    }

    /** One field of every stored row of an entity. */
    public static List<Object> column(String entity, String field) {
        return rows(entity).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }
}

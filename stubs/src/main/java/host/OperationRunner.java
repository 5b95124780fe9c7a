// Stand-in for the host platform: runs one operation of a case file the way the host does
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;

/**
 * Usage: OperationRunner case.json. See README.md for the case file.
 */
public class OperationRunner {
    private static final Log LOGGER = LogFactory.getLog(OperationRunner.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
    private static final Set<String> TYPES = Set.of("save", "submit", "audit", "delete", "donothing");
    private static final int LINE_WIDTH = 110;

    /**
     * @param messages  per input row (input order), the validation messages
     * @param cancelled a plug-in cancelled in beforeExecuteOperationTransaction
     * @param failure   message of the exception that stopped the operation, or null
     */
    public record Result(List<List<String>> messages, boolean cancelled, String failure) {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.OperationRunner <case.json>");
            System.exit(2);
        }
        Result result = run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        for (int i = 0; i < result.messages().size(); i++) {
            List<String> rowMessages = result.messages().get(i);
            if (rowMessages.isEmpty()) {
                System.out.println("row " + i + ": ok");
            }
            for (String message : rowMessages) {
                System.out.println("row " + i + ": " + message);
            }
        }
        if (result.failure() != null) {
            System.out.println("operation failed: " + result.failure());
        } else if (result.cancelled()) {
            System.out.println("operation cancelled");
        } else if (!result.messages().isEmpty() && result.messages().stream().noneMatch(List::isEmpty)) {
            System.out.println("operation not done: every row has an error");
        } else {
            System.out.println("operation done");
        }
        for (String entity : Database.entities()) {
            List<Map<String, Object>> rows = Database.rows(entity);
            System.out.println();
            System.out.println("== " + entity + " (" + rows.size() + " rows)");
            for (Map<String, Object> row : rows) {
                System.out.println(format(row));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Result run(String caseJson) {
        Map<String, Object> testCase;
        try {
            testCase = MAPPER.readValue(caseJson, Map.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("case file is not valid JSON: " + e.getOriginalMessage(), e);
        }
        String entity = (String) testCase.get("entity");
        String operationKey = (String) testCase.get("operation");
        String type = (String) testCase.getOrDefault("type", operationKey);
        if (entity == null || operationKey == null || !TYPES.contains(type)) {
            throw new IllegalArgumentException("case file needs entity, operation and a type of " + TYPES);
        }

        Database.reset();
        RequestContext.get().setCurrUserId(((Number) testCase.getOrDefault("user", 0)).longValue());
        Map<String, List<Map<String, Object>>> data =
                (Map<String, List<Map<String, Object>>>) testCase.getOrDefault("data", Collections.emptyMap());
        data.forEach((name, rows) -> rows.forEach(row -> Database.insert(name, row)));

        // 待操作的数据：已存储的行取库中数据再改字段，其余为新行
        List<Map<String, Object>> inputRows =
                (List<Map<String, Object>>) testCase.getOrDefault("rows", Collections.emptyList());
        DynamicObject[] rows = new DynamicObject[inputRows.size()];
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> inputRow = inputRows.get(i);
            Object id = inputRow.get("id");
            DynamicObject stored = id == null ? null : Database.load(entity, ((Number) id).longValue());
            rows[i] = Database.fromJson(entity, inputRow, stored);
        }

        OperateOption option = new OperateOption();
        Map<String, Object> options = (Map<String, Object>) testCase.getOrDefault("options", Collections.emptyMap());
        options.forEach((key, value) -> option.setVariableValue(key, optionText(value)));

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : (List<String>) testCase.getOrDefault("plugins", Collections.emptyList())) {
            plugIns.add(newPlugIn(className));
        }

        ValidateContext validateContext = new ValidateContext();
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.initialize(entityType, option);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepareArgs);
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(validatorArgs);
            }

            // 校验：所有校验器共用一个上下文，每个都拿到全部数据
            ExtendedDataEntity[] extendedRows = new ExtendedDataEntity[rows.length];
            for (int i = 0; i < rows.length; i++) {
                extendedRows[i] = new ExtendedDataEntity(rows[i], i);
            }
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.initialize(extendedRows, option, operationKey, validateContext);
                validator.validate();
            }
            Set<Integer> errorIndexes = validateContext.getValidateResults().getErrorDataIndexs();
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < rows.length; i++) {
                if (!errorIndexes.contains(i)) {
                    passed.add(rows[i]);
                }
            }
            if (passed.isEmpty()) {
                return new Result(collectMessages(validateContext, rows.length), false, null);
            }
            DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);

            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.isCancel()) {
                    return new Result(collectMessages(validateContext, rows.length), true, null);
                }
            }

            // 事务：异常时数据库回到操作前
            Object snapshot = Database.snapshot();
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.beginOperationTransaction(beginArgs);
                }
                doOperation(type, entity, dataEntities);
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, dataEntities);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.endOperationTransaction(endArgs);
                }
            } catch (RuntimeException e) {
                Database.restore(snapshot);
                throw e;
            }
        } catch (RuntimeException e) {
            LOGGER.error(e);
            String failure = e.getMessage() == null ? e.toString() : e.getMessage();
            return new Result(collectMessages(validateContext, rows.length), false, failure);
        }
        // Unlike the host platform, which calls afterExecuteOperationTransaction on each plug-in
        // once the transaction has committed, this stub returns here without calling it.
        return new Result(collectMessages(validateContext, rows.length), false, null);
    }

    // 操作类型本身的数据库工作
    private static void doOperation(String type, String entity, DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            switch (type) {
                case "submit" -> {
                    row.set("status", "B");
                    Database.save(row);
                }
                case "audit" -> {
                    row.set("status", "C");
                    Database.save(row);
                }
                case "save" -> save(entity, row);
                case "delete" -> Database.delete(entity, row.getLong("id"));
                default -> {
                    // donothing
                }
            }
        }
    }

    /**
     * 失效日期为空的行由历史模型保存：个税档案的子表数据按档案子表的规则，已存储的档案成为其 boid 的新版本
     * （当前版本行取其字段值）；其余的行直接保存
     */
    private static void save(String entity, DynamicObject row) {
        Map<String, ?> properties = row.getDataEntityType().getProperties();
        boolean byHistory = properties.containsKey("bsled") && row.getDate("bsled") == null;
        if (byHistory && !properties.containsKey("boid")) {
            TaxFileInfoServiceFactory.storeSubInfo(row);
        } else if (byHistory && row.getDataEntityState().getFromDatabase()) {
            DynamicObject version = Database.copy(row);
            HisVersionParamBo param = new HisVersionParamBo();
            param.setEntityNumber(entity);
            param.setHisDyns(new DynamicObject[]{version});
            HisModelController.getInstance().hisVersionChange(param);
            row.set("bsled", version.get("bsled"));
            row.set("datastatus", version.get("datastatus"));
        } else {
            Database.save(row);
        }
    }

    private static AbstractOperationServicePlugIn newPlugIn(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className, e);
        }
    }

    private static List<List<String>> collectMessages(ValidateContext validateContext, int rowCount) {
        List<List<String>> messages = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            messages.add(List.copyOf(validateContext.getValidateResults().getMessages(i)));
        }
        return messages;
    }

    // 选项值为文本；其他 JSON 值（对象、数组、数字）按 JSON 文本传入
    private static String optionText(Object value) {
        return value == null || value instanceof String ? (String) value : toJson(value);
    }

    /**
     * One stored row as JSON, its fields wrapped onto lines of about LINE_WIDTH characters.
     */
    private static String format(Map<String, Object> row) {
        StringBuilder out = new StringBuilder("{");
        int lineStart = 0;
        boolean first = true;
        for (Map.Entry<String, Object> field : row.entrySet()) {
            String text = toJson(field.getKey()) + ": " + toJson(printable(field.getValue()));
            if (!first) {
                out.append(",");
                if (out.length() - lineStart + text.length() + 1 > LINE_WIDTH) {
                    out.append("\n");
                    lineStart = out.length();
                    out.append("  ");
                } else {
                    out.append(" ");
                }
            }
            out.append(text);
            first = false;
        }
        return out.append("}").toString();
    }

    @SuppressWarnings("unchecked")
    private static Object printable(Object value) {
        if (value instanceof Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            boolean dayOnly = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(dayOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(k, printable(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(v -> copy.add(printable(v)));
            return copy;
        }
        return value;
    }

    private static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return String.valueOf(value);
        }
    }
}

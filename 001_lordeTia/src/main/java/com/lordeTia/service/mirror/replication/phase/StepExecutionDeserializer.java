/*
 * Rebuilds a StepExecution from JSON written in either a compact or a long form. The compact
 * string under "i" holds the step id, status code, start and finish epoch milliseconds, line
 * number and result key id. Each part of it that is empty falls back to the matching long-named
 * field in the tree. The remaining fields are read under both the short names that
 * StepExecutionSerializer writes and the long names. Then the object is built, messages are added
 * and error data is set last.
 */
package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.errors.ErrorCode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/**
 * reads step executions, mapping compact ids back to things like {@link StepName}
 */
public class StepExecutionDeserializer extends ValueDeserializer<StepExecution> {

    /**
     * Lookup tables are built once from the enums and ResultKeyId and turn the numeric codes in
     * the compact string back into values; a code missing from a table yields null.
     */
    private static final Map<Integer, Status> statusByCode = Status.codeMap();
    private static final Map<Integer, StepName> stepNamesByCode = StepName.idMap();
    private static final Map<Integer, String> idToKey = ResultKeyId.idToKeyMap();
    private static final TypeReference<ArrayList<String>> typeReferenceLogData = new TypeReference<ArrayList<String>>(){};
    private static final TypeReference<ArrayList<Message>> typeReferenceListOfMessages = new TypeReference<ArrayList<Message>>(){};
    private static final Pattern csvPatter = Pattern.compile(",");

    @Override
    public StepExecution deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        // The whole object is read as a tree first, so fields can be fetched by name in any order
        // and under more than one name.
        TreeNode treeNode = p.readValueAsTree();

        String id = DeserializationHelper.deserializeObject("i", String.class, "", treeNode, p);

        Integer nameId = null;
        Integer statusNumber = null;
        Long startedAtLong = null;
        Long finishedAtLong = null;
        Integer lineNumber = null;
        String resultKeyShort = "";

        // An empty or missing "i" leaves every compact value null, so each value then comes from
        // its long-named field.
        if (!"".equals(id)) {
            String[] chunks = csvPatter
                    .split(id, 6);

            nameId = chunks[0] != null && !chunks[0].isEmpty() ?  Integer.valueOf(chunks[0]) : null;
            statusNumber = chunks[1] != null && !chunks[1].isEmpty() ?  Integer.valueOf(chunks[1]) : null;
            startedAtLong = chunks[2] != null && !chunks[2].isEmpty() ?  Long.valueOf(chunks[2]) : null;
            finishedAtLong = chunks[3] != null && !chunks[3].isEmpty() ?  Long.valueOf(chunks[3]) : null;
            lineNumber = chunks[4] != null && !chunks[4].isEmpty() ?  Integer.valueOf(chunks[4]) : null;
            resultKeyShort = chunks[5]; /* never null */
        }

        StepName name;
        if (nameId != null) {
            name = stepNamesByCode.get(nameId);
        } else {
            name = DeserializationHelper.deserializeObject("name", StepName.class, null, treeNode, p);
        }

        Status status;
        if (statusNumber != null) {
            status = statusByCode.get(statusNumber);
        } else {
            status = DeserializationHelper.deserializeObject("status", Status.class, null, treeNode, p);
        }

        Instant startedAt;
        if (startedAtLong != null) {
            startedAt = Instant.ofEpochMilli(startedAtLong);
        } else {
            startedAt = DeserializationHelper.deserializeObject("startedAt", Instant.class, null, treeNode, p);
        }

        Instant finishedAt;
        // In the example above, the empty fourth part leaves finishedAtLong null, so finishedAt is
        // read from the "finishedAt" field instead.
        if (finishedAtLong != null) {
            finishedAt = Instant.ofEpochMilli(finishedAtLong);
        } else {
            finishedAt = DeserializationHelper.deserializeObject("finishedAt", Instant.class, null, treeNode, p);
        }

        if (lineNumber == null) {
            lineNumber = DeserializationHelper.deserializeObject("lineNumber", Integer.class, null, treeNode, p);
        }

        // A result key read by name is replaced whenever the compact string carries a key id; in
        // the example, id 7 is looked up in idToKey.
        String resultKey = DeserializationHelper.deserializeObject(StepExecutionSerializer.FieldNames.RESULT_KEY.getShortName(), "resultKey", String.class, "", treeNode, p);
        if (!"".equals(resultKeyShort)) {
            resultKey = idToKey.get(Integer.valueOf(resultKeyShort));
        }

        Object[] resultArgs = DeserializationHelper.deserializeObject(StepExecutionSerializer.FieldNames.RESULT_ARGS.getShortName(), "resultArgs", Object[].class, new Object[]{}, treeNode, p);
        List<String> logData = DeserializationHelper.deserializeObject(StepExecutionSerializer.FieldNames.LOG_DATA.getShortName(), "logData", typeReferenceLogData, null, treeNode, p);

        ErrorCode errorCode = DeserializationHelper.deserializeObject("ec", "errorCode", ErrorCode.class, null, treeNode, p);
        String errorMessageKey = DeserializationHelper.deserializeObject("ek", "errorMessageKey",String.class,  null, treeNode, p);
        Object[] errorMessageArgs = DeserializationHelper.deserializeObject("ea", "errorMessageKeyArgs",Object[].class,  new Object[]{}, treeNode, p);
        String errorMessage = DeserializationHelper.deserializeObject("em", "errorMessage",String.class,  null, treeNode, p);
        String errorStackTrace = DeserializationHelper.deserializeObject("es", "errorStackTrace",String.class,  null, treeNode, p);
        ErrorCode errorWarningCode = DeserializationHelper.deserializeObject("ew", "warningCode",ErrorCode.class,  null, treeNode, p);

        List<Message> messages = DeserializationHelper.deserializeObject("en", "messages", typeReferenceListOfMessages, null, treeNode, p);

        // A line number found in neither the compact string nor the "lineNumber" field becomes 0.
        StepExecution stepExecution = new StepExecution(name, status, resultKey, resultArgs, startedAt, finishedAt, logData, lineNumber != null ? lineNumber : 0);

        // Messages are added one by one through addMessage after construction rather than passed
        // to the constructor.
        if (messages != null) {
            messages.forEach(stepExecution::addMessage);
        }

        // Error and warning data are applied after construction and after the messages.
        stepExecution.setErrors(errorCode, errorMessageKey, errorMessageArgs, errorMessage, errorStackTrace, errorWarningCode);

        return stepExecution;
    }


}

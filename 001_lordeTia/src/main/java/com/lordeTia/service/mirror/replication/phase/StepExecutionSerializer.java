/*
 * Writes a StepExecution as a compact JSON object that StepExecutionDeserializer reads back. The
 * step id, status code, start and finish epoch milliseconds, line number and result key id are
 * packed into one comma-separated string under "i". Other fields follow under short names.
 * defaultSerializeValue drops null values, empty lists and empty arrays, so absent data writes no
 * field at all.
 */
package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.logs.ResultKeyId;

import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * writes step executions compactly, mapping things like {@link ResultKeyId} keys to ids
 */
public class StepExecutionSerializer extends ValueSerializer<StepExecution> {

    /**
     * Maps result keys to numeric ids; a key that is missing from this map is written in full
     * under "r" instead.
     */
    private final Map<String, Integer> keyToIdMap = ResultKeyId.keyToIdMap();

    /**
     * These are short JSON field names. The deserializer also reads the RESULT_KEY, RESULT_ARGS
     * and LOG_DATA names, so renaming one would stop stored data from being read.
     */
    public enum FieldNames {
        NAME("n"),
        STATUS("s"),
        STARTED_AT("t"),
        FINISHED_AT("f"),
        LINE_NUMBER("l"),
        RESULT_KEY("r"),
        RESULT_ARGS("a"),
        LOG_DATA("d");

        private final String shortName;

        FieldNames(String shortName) {
            this.shortName = shortName;
        }

        public String getShortName() {
            return shortName;
        }
    }

    /**
     * Null becomes an empty string, which the deserializer treats as absent and answers by reading
     * the long-named field.
     */
    private String nonNull(Object object) {
        return object == null ? "" : object.toString();
    }

    @Override
    public void serialize(StepExecution stepExecution, JsonGenerator gen, SerializationContext ctxt)
            throws JacksonException {

        gen.writeStartObject();

        Integer statusSerialized = stepExecution.getStatus() != null ? stepExecution.getStatus().getCode() : null;
        Long startedAtLong = stepExecution.getStartedAt() != null ? stepExecution.getStartedAt().toEpochMilli() : null;
        Long finishedAtLong = stepExecution.getFinishedAt() != null ? stepExecution.getFinishedAt().toEpochMilli() : null;
        Integer resultKeyId = stepExecution.getResultKey() == null ? null : keyToIdMap.get(stepExecution.getResultKey());
        String resultKeyShort = resultKeyId != null ? "" + resultKeyId : "";

        String id = stepExecution.getStepName().getId() + "," +
                nonNull(statusSerialized) + "," +
                nonNull(startedAtLong) + "," +
                nonNull(finishedAtLong) + "," +
                stepExecution.getLineNumber() + "," +
                resultKeyShort;

        defaultSerializeValue("i", id, gen, ctxt);

        // The key is written in full only when no id was found, either because the key is null or
        // because keyToIdMap has no entry for it; a null key writes nothing.
        if ("".equals(resultKeyShort)) {
            defaultSerializeValue(FieldNames.RESULT_KEY.shortName, stepExecution.getResultKey(), gen, ctxt);
        }

        if (stepExecution.getResultArgs() != null && stepExecution.getResultArgs().length > 0) {
            defaultSerializeValue(FieldNames.RESULT_ARGS.shortName, stepExecution.getResultArgs(), gen, ctxt);
        }
        if (stepExecution.getLogData() != null && !stepExecution.getLogData().isEmpty()) {
            defaultSerializeValue(FieldNames.LOG_DATA.shortName, stepExecution.getLogData(), gen, ctxt);
        }
        defaultSerializeValue("ec", stepExecution.getErrorCode() , gen, ctxt);
        defaultSerializeValue("ek", stepExecution.getErrorMessageKey(), gen, ctxt);
        defaultSerializeValue("ea", stepExecution.getErrorMessageKeyArgs(), gen, ctxt);
        defaultSerializeValue("em", stepExecution.getErrorMessage(), gen, ctxt);
        defaultSerializeValue("es", stepExecution.getErrorStackTrace(), gen, ctxt);
        defaultSerializeValue("ew", stepExecution.getWarningCode(), gen, ctxt);

        defaultSerializeValue("en", stepExecution.getMessages(), gen, ctxt);

        gen.writeEndObject();
    }

    /**
     * Skips null, empty lists and empty arrays to keep the output small; the deserializer supplies
     * defaults for the fields left out.
     */
    private void defaultSerializeValue(String fieldName, Object value, JsonGenerator gen, SerializationContext serializers) {
        if (value == null) return;
        if (value instanceof List<?> lst) {
            if (lst.isEmpty()) return;
        }
        if (value instanceof Object[] oa) {
            if (oa.length == 0) return;
        }
        serializers.defaultSerializeProperty(fieldName, value, gen);
    }
}

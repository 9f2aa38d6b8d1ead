/*
 * Writes an AutoSchemaUpdate as a JSON string in a boolean-style encoding: ENABLED becomes "true",
 * ENABLED_WITHOUT_TRUNCATION is written by its constant name, and null or any other constant
 * becomes "false".
 */
package com.lordeTia.web.api.dto.serializer;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class AutoSchemaUpdateSerializer extends ValueSerializer<AutoSchemaUpdate> {
    @Override
    public void serialize(AutoSchemaUpdate value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        String serializedValue;
        if(value == null) {
            serializedValue = Boolean.FALSE.toString();
        } else if (value == AutoSchemaUpdate.ENABLED) {
            serializedValue = Boolean.TRUE.toString();
        } else if (value == AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION) {
            serializedValue = AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION.name();
        } else {
            serializedValue = Boolean.FALSE.toString();
        }
        gen.writeString(serializedValue);
    }
}

package com.lordeTia.util.jackson;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Writes boolean values as the numbers 1 and 0; they are translated back
 * to boolean values using the BooleanDeserializer.
 */
public class BooleanSerializer extends ValueSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        // Null is written as JSON null rather than 0, so it is not turned into false.
        if (value == null) {
            gen.writeNull();
        } else  {
            // 1 and 0 match the "1" check in BooleanDeserializer.
            gen.writeNumber(value ? 1 : 0);
        }
    }
}

package com.lordeTia.util.jackson;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/**
 * Reads a boolean value that may be stored either as a boolean or as the number '1',
 * the counterpart of BooleanSerializer.
 */
public class BooleanDeserializer extends ValueDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) {
        // Reads the token as text, so true, "true", "TRUE" and 1 give true. Any other value gives
        // false.
        final String s = p.readValueAs(String.class);
        return "1".equals(s) || Boolean.parseBoolean(s);
    }
}

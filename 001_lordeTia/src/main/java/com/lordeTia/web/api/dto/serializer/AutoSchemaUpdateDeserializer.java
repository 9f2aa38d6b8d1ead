/*
 * Converts a JSON value into an AutoSchemaUpdate. The current value is read as a tree, reduced to
 * a string by JsonDeserializerHelper, and mapped to the enum by AutoSchemaUpdateAdapter.unmarshal.
 */
package com.lordeTia.web.api.dto.serializer;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.export.jaxb.AutoSchemaUpdateAdapter;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

public class AutoSchemaUpdateDeserializer extends ValueDeserializer<AutoSchemaUpdate> {
    @Override
    public AutoSchemaUpdate deserialize(JsonParser parser, DeserializationContext ctxt) throws JacksonException {
        AutoSchemaUpdateAdapter autoSchemaUpdateAdapter = new AutoSchemaUpdateAdapter();
        String value = JsonDeserializerHelper.getValue(parser.readValueAsTree(), parser);
        try {
            return autoSchemaUpdateAdapter.unmarshal(value);
        } catch (Exception e) {
            // Any exception from the adapter, checked or unchecked, becomes a LordeTiaException
            // whose message includes the raw text; the original exception is not attached as the
            // cause.
            throw new LordeTiaException("Failed to parse AutoSchemaUpdate: " + value);
        }
    }
}

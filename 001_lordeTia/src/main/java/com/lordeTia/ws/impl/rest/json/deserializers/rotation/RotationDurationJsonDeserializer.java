/*
 * Jackson deserializer for a rotation duration. It reads the current JSON value as a tree, pulls
 * the plain value out through JsonDeserializerHelper.getValue, and lets
 * RotationDurationValueUnmarshaller turn it into a Long.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.rotation;

import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;
import com.lordeTia.ws.unmarshaller.generic.rotation.RotationDurationValueUnmarshaller;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class RotationDurationJsonDeserializer extends ValueDeserializer<Long> {

    private final RotationDurationValueUnmarshaller rotationDurationValueUnmarshaller;

    public RotationDurationJsonDeserializer(RotationDurationValueUnmarshaller rotationDurationValueUnmarshaller) {
        this.rotationDurationValueUnmarshaller = rotationDurationValueUnmarshaller;
    }

    @Override
    public Long deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        var value = JsonDeserializerHelper.getValue(p.readValueAsTree(), p);
        return rotationDurationValueUnmarshaller.unmarshal(value);
    }

    /**
     * Refuses updating an existing instance, because a Long is immutable and cannot be filled in
     * place.
     */
    @Override
    public Long deserialize(JsonParser p, DeserializationContext ctxt, Long intoValue) throws JacksonException {
        throw new UnsupportedOperationException();
    }
}

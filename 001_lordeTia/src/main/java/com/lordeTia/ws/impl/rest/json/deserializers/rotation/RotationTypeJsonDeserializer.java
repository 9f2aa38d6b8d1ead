/*
 * Jackson deserializer for RotationType. It reads the current JSON value as a tree, extracts it
 * with JsonDeserializerHelper.getValue, and converts it through RotationTypeValueUnmarshaller,
 * which decides how unknown or empty input is handled.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.rotation;

import com.lordeTia.dto.snc.rotation.RotationType;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;
import com.lordeTia.ws.unmarshaller.generic.rotation.RotationTypeValueUnmarshaller;

import org.springframework.stereotype.Component;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class RotationTypeJsonDeserializer extends ValueDeserializer<RotationType> {

    private final RotationTypeValueUnmarshaller rotationTypeValueUnmarshaller;

    public RotationTypeJsonDeserializer(RotationTypeValueUnmarshaller rotationTypeValueUnmarshaller) {
        this.rotationTypeValueUnmarshaller = rotationTypeValueUnmarshaller;
    }

    @Override
    public RotationType deserialize(JsonParser p, DeserializationContext ctxt) {
        var value = JsonDeserializerHelper.getValue(p.readValueAsTree(), p);
        return rotationTypeValueUnmarshaller.unmarshal(value);
    }
}

/*
 * Writes a SourceAndTarget.Id to JSON as its toString text. A null id is written as an empty
 * string, which SourceAndTargetIdDeserializer rejects when it reads the value back.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.service.mirror.SourceAndTarget;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class SourceAndTargetIdSerializer extends ValueSerializer<SourceAndTarget.Id> {

    @Override
    public void serialize(SourceAndTarget.Id value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        gen.writePOJO(value == null ? "" : value.toString());
    }
}

/*
 * Writes a PhaseExecution in the compact form PhaseExecutionDeserializer reads: the phase id under
 * "n", the result key, optional arguments under "a", and the steps under "s" through the default
 * serializer.
 */
package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.logs.ResultKeyId;

import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class PhaseExecutionSerializer extends ValueSerializer<PhaseExecution> {

    private final Map<String, Integer> keyToIdMap = ResultKeyId.keyToIdMap();

    @Override
    public void serialize(final PhaseExecution value, final JsonGenerator gen, final SerializationContext ctxt)
            throws JacksonException {
        // A known result key is written as its numeric id under "r"; an unknown or null key goes
        // out as text under "rs", with null becoming an empty string.
        final Integer resultKeyId = value.getResultKey() == null ? null : keyToIdMap.get(value.getResultKey());

        gen.writeStartObject();

        gen.writeName("n");
        gen.writeNumber(value.getPhaseName().getId());

        if (resultKeyId != null) {
            gen.writeNumberProperty("r", resultKeyId);

        } else {
            gen.writeStringProperty("rs", value.getResultKey() != null ? value.getResultKey() : "");
        }

        if (value.getResultArgs() != null && value.getResultArgs().length > 0) {
            ctxt.defaultSerializeProperty("a", value.getResultArgs(), gen);
        }

        ctxt.defaultSerializeProperty("s", value.getSteps(), gen);

        gen.writeEndObject();
    }

}

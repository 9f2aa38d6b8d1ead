/*
 * Writes DataArchivingSupport as a JSON object holding the setting under the short key s, which
 * the deserializer reads back by enum name; a null value gives an empty object.
 */
package com.lordeTia.service.mirror.archivePlugin;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class DataArchivingSupportSerializer extends ValueSerializer<DataArchivingSupport> {

    @Override
    public void serialize(DataArchivingSupport value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        gen.writeStartObject();
        if (value != null) {
            gen.writePOJOProperty("s", value.getArchiveSettings());
        }
        gen.writeEndObject();
    }

}

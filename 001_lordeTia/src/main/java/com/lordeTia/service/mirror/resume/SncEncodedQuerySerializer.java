/*
 * Writes an SncEncodedQuery to JSON as the value of its raw query; a null query is written as an
 * empty string rather than JSON null.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.ws.requests.SncEncodedQuery;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class SncEncodedQuerySerializer extends ValueSerializer<SncEncodedQuery> {

    @Override
    public void serialize(SncEncodedQuery value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        gen.writePOJO(value == null ? "" : value.getRawQuery());
    }
}

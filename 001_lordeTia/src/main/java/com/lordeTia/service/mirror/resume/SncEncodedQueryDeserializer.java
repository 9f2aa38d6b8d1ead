package com.lordeTia.service.mirror.resume;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;
import com.lordeTia.ws.requests.SncEncodedQuery;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/**
 * Wraps the value read by JsonDeserializerHelper in SncEncodedQuery. Any failure becomes a
 * LordeTiaException with the raw value and no cause attached.
 */
public class SncEncodedQueryDeserializer extends ValueDeserializer<SncEncodedQuery> {

    @Override
    public SncEncodedQuery deserialize(JsonParser parser, DeserializationContext ctxt) throws JacksonException {
        String value = JsonDeserializerHelper.getValue(parser.readValueAsTree(), parser);
        try {
            return new SncEncodedQuery(value);
        } catch (Exception e) {
            throw new LordeTiaException("Failed to parse SncEncodedQuery: " + value);
        }
    }
}

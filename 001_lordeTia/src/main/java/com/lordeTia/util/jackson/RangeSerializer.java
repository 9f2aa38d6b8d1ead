package com.lordeTia.util.jackson;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Writes a string range as an array of two bounds, each prefixed with 'o' (open)
 * or 'c' (closed), or an empty string when the range has no such bound.
 */
public class RangeSerializer extends ValueSerializer<Range<String>> {

    @Override
    public void serialize(Range<String> value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {

        gen.writeStartArray();
        // An empty-string endpoint is still written with its prefix, e.g. "c". That keeps it
        // distinct from "", which means no bound.
        gen.writeString(value.hasLowerBound() ? serializeLowerBound(value) : "");
        gen.writeString(value.hasUpperBound() ? serializeUpperBound(value) : "");
        gen.writeEndArray();
    }

    private String serializeLowerBound(Range<String> range) {
        return this.getBoundType(range.lowerBoundType()) + range.lowerEndpoint();
    }

    private String serializeUpperBound(Range<String> range) {
        return this.getBoundType(range.upperBoundType()) + range.upperEndpoint();
    }

    private String getBoundType(BoundType boundType) {
        // Every non-OPEN type is written as "c", which matches the prefix check in
        // RangeDeserializer.
        return boundType == BoundType.OPEN ? "o" : "c";
    }
}

/*
 * Writes a Date as a yyyy-MM-dd string, keeping only the calendar day in the JVM default time zone
 * captured when the serializer is created.
 */
package com.lordeTia.util.jackson;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class JsonDateSerializer extends ValueSerializer<Date> {

    final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {

        // Two instants on the same local day produce the same string.
        String formattedDate = formatter.format(value.toInstant());
        gen.writeString(formattedDate);
    }
}

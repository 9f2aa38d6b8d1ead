/*
 * Writes a ConditionEntry to JSON as an object with three string properties: enumName,
 * displayValue and the name of its ConditionType. The column name and rbKey are not written, so a
 * reader of this JSON can identify the entry only by enumName.
 */
package com.lordeTia.dao.filter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ConditionEntrySerializer extends StdSerializer<ConditionEntry> {
    public static final String ENUM = "enumName";
    public static final String DISPLAY_VALUE = "displayValue";
    public static final String TYPE = "type";

    public ConditionEntrySerializer(Class<ConditionEntry> t) {
        super(t);
    }

    public ConditionEntrySerializer() {
        this(ConditionEntry.class);
    }

    @Override
    public void serialize(ConditionEntry value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        gen.writeStartObject();
        gen.writeStringProperty(ENUM, value.getEnumName());
        gen.writeStringProperty(DISPLAY_VALUE, value.getDisplayValue());
        // For WORKFLOW this gives enumName "WORKFLOW" and type "SELECT", with displayValue set to
        // whatever was last stored on that shared instance.
        gen.writeStringProperty(TYPE, value.getType().name());
        gen.writeEndObject();
    }

}

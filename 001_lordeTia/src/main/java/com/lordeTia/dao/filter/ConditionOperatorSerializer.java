/*
 * Writes a ConditionOperator as a two-property JSON object: enumName holds the constant name and
 * displayValue holds whatever display text the constant currently has, e.g.
 * {"enumName":"GT","displayValue":...}.
 */
package com.lordeTia.dao.filter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ConditionOperatorSerializer extends StdSerializer<ConditionOperator>
{
    public static final String ENUM = "enumName";
    public static final String DISPLAY_VALUE = "displayValue";

    public ConditionOperatorSerializer(Class<ConditionOperator> t)
    {
        super(t);
    }

    public ConditionOperatorSerializer()
    {
        this(ConditionOperator.class);
    }

    @Override
    public void serialize(ConditionOperator value, JsonGenerator gen, SerializationContext provider) throws JacksonException
    {
        // The name field and the operator strings are not written, so the output identifies
        // operators only by constant name.
        gen.writeStartObject();
        gen.writeStringProperty(ENUM, value.name());
        gen.writeStringProperty(DISPLAY_VALUE, value.getDisplayValue());
        gen.writeEndObject();
    }
}

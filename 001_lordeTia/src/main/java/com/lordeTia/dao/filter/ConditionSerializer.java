/*
 * Turns a Condition tree into nested JSON by recursing through serializeCondition. A group becomes
 * an object with one array property, keyed by its lowercased operator name, that holds each child
 * in order. Any other condition is written as an item object with entry, operator and value. Every
 * level writes to the one generator, so nested groups come out as nested objects.
 */
package com.lordeTia.dao.filter;

import com.lordeTia.util.LocalizationHelper;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ConditionSerializer extends StdSerializer<Condition>
{
    public static final String ENTRY = "entry";
    public static final String OPERATOR = "operator";
    public static final String VALUE = "value";

    private LocalizationHelper localizationHelper;

    public ConditionSerializer(Class<Condition> t)
    {
        super(t);
    }

    public ConditionSerializer()
    {
        this(Condition.class);
    }

    @Override
    public void serialize(Condition value, JsonGenerator gen, SerializationContext provider) throws JacksonException
    {
        serializeCondition(value, gen);
    }

    private void serializeCondition(Condition condition, JsonGenerator jgen) throws JacksonException
    {
        // Only ConditionGroup is tested; every other Condition is cast to ConditionItem, so any
        // other subtype would throw ClassCastException.
        if(condition instanceof ConditionGroup)
        {
            ConditionGroup cg = (ConditionGroup) condition;
            jgen.writeStartObject();
            // For a group whose operator constant is named OR, the key becomes or, giving
            // {"or":[...]}.
            jgen.writeArrayPropertyStart(cg.getOperator().name().toLowerCase());
            for (Condition c : cg.getGroup()){
                this.serializeCondition(c, jgen);
            }
            jgen.writeEndArray();
            jgen.writeEndObject();
        }
        else
        {
            ConditionItem ci = (ConditionItem) condition;
            jgen.writeStartObject();
            jgen.writeStringProperty(ENTRY, ci.getEntry().getEnumName());
            jgen.writeStringProperty(OPERATOR, ci.getOperator().name());
            // Array values become a JSON string array, with each element cast to String. Other
            // values, including null, which fails instanceof, go through writePOJOProperty.
            if(ci.getValueAsString() instanceof Object[])
            {
                jgen.writeArrayPropertyStart(VALUE);
                for(Object value : (Object[]) ci.getValueAsString())
                {
                    jgen.writeString((String) value);
                }
                jgen.writeEndArray();
            }
            else
            {
                jgen.writePOJOProperty(VALUE, ci.getValueAsString());
            }
            jgen.writeEndObject();
        }
    }

    public LocalizationHelper getLocalizationHelper()
    {
        return localizationHelper;
    }

    public void setLocalizationHelper(LocalizationHelper localizationHelper)
    {
        this.localizationHelper = localizationHelper;
    }
}

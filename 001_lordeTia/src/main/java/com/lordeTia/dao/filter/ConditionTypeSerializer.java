/*
 * Writes a ConditionType as a JSON object: its constant name under "enumName" and an
 * "allowedOperator" array. The array holds one object per allowed operator, with its name and
 * display value, in the order getAllowedOperators returns them.
 */
package com.lordeTia.dao.filter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ConditionTypeSerializer extends StdSerializer<ConditionType> {

  public ConditionTypeSerializer(final Class<ConditionType> t) {
    super(t);
  }

  public ConditionTypeSerializer() {
    this(ConditionType.class);
  }
  
  /**
   * The "enumName" and "displayValue" keys match those of LocalizedEnumSerializer.
   */
  public static final String ENUM = "enumName";
  public static final String OPERATOR = "operator";
  public static final String ALLOWED_OPERATOR = "allowedOperator";
  public static final String DISPLAY_VALUE = "displayValue";
  

  @Override
  public void serialize(final ConditionType value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {

    gen.writeStartObject();
    gen.writeStringProperty(ENUM, value.name());
    
    gen.writeArrayPropertyStart(ALLOWED_OPERATOR);
    for(ConditionOperator co : value.getAllowedOperators()) {
      gen.writeStartObject();
      gen.writeStringProperty(OPERATOR, co.name());
      gen.writeStringProperty(DISPLAY_VALUE, co.getDisplayValue());
      gen.writeEndObject();
    }
    gen.writeEndArray();
    gen.writeEndObject();
  }

}

/*
 * Writes any LocalizedEnum as a JSON object with two properties: "enumName" from getEnumName and
 * "displayValue" from getDisplayValue. The text written is whatever setDisplayValue last stored on
 * that constant.
 */
package com.lordeTia.dao.filter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class LocalizedEnumSerializer<T extends LocalizedEnum> extends StdSerializer<T> {

  /**
   * The class argument goes to StdSerializer as the handled type.
   */
  public LocalizedEnumSerializer(final Class<T> t) {
    super(t);
  }

  public static final String ENUM = "enumName";
  public static final String DISPLAY_VALUE = "displayValue";

  @Override
  public void serialize(final T value, final JsonGenerator gen, final SerializationContext ctxt) throws JacksonException {
    gen.writeStartObject();
    gen.writeStringProperty(ENUM, value.getEnumName());
    gen.writeStringProperty(DISPLAY_VALUE, value.getDisplayValue());
    gen.writeEndObject();
  }

}

/*
 * Operand of type PARAM naming a placeholder, checked at construction to contain only
 * alphanumerics or underscores.
 */
package com.lordeTia.dao.conditions;

import com.lordeTia.util.StringUtilsExtension;

import org.locationtech.jts.util.Assert;

public class PlaceholderOperand implements Operand {

  private final String placeholderName;

  public PlaceholderOperand(String placeholderName) {
    Assert.isTrue(StringUtilsExtension.isAlphanumericOrUnderscore(placeholderName), "Placeholder name must contain only alphanumeric characters or an underscore: " + placeholderName);
    this.placeholderName = placeholderName;
  }

  @Override
  public OperandType getType() {
    return OperandType.PARAM;
  }

  @Override
  public String getValue() {
    return placeholderName;
  }

  @Override
  public String toString() {
    // Prints "{}" instead of the name, so that marker appears in a Condition's text.
    return "{}";
  }
}

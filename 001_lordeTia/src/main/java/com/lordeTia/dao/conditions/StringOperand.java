/*
 * Operand of type VALUE holding a literal string, printed as is; it accepts null.
 */
package com.lordeTia.dao.conditions;

public class StringOperand implements Operand {

  private final String value;

  public StringOperand(String value) {
    this.value = value;
  }

  @Override
  public OperandType getType() {
    return OperandType.VALUE;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

}

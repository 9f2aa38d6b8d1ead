/*
 * Shared right operand of type NONE, used for unary operators such as IS_NULL.
 */
package com.lordeTia.dao.conditions;

public class NoneOperand implements Operand {

  public static final NoneOperand INSTANCE = new NoneOperand();

  @Override
  public OperandType getType() {
    return OperandType.NONE;
  }

  @Override
  public String getValue() {
    return "";
  }
}

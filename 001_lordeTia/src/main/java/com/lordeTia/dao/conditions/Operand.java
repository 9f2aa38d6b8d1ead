/*
 * One side of a Condition, described by its kind and its value.
 */
package com.lordeTia.dao.conditions;

public interface Operand {
  OperandType getType();
  Object getValue();
}

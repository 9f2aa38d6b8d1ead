/*
 * Kinds of operand that an Operand reports through getType.
 */
package com.lordeTia.dao.conditions;

public enum OperandType {
  PARAM,
  VALUE,
  ARRAY,
  NONE,
  SOURCE_TABLE_COLUMN,
  TARGET_TABLE_COLUMN
}

/*
 * Comparison operators a Condition can hold; Condition's factories pair IS_NULL and IS_NOT_NULL
 * with NoneOperand.
 */
package com.lordeTia.dao.conditions;

public enum Operator {
  LESS_THAN,
  LESS_THAN_OR_EQUAL_TO,
  GREATER_THAN,
  GREATER_THAN_OR_EQUAL_TO,
  EQUALS_TO,
  NOT_EQUALS_TO,
  IN,
  IS_NULL,
  IS_NOT_NULL,
  IS_DISTINCT_FROM,
  NULL_SAFE_NOT_EQUALS,
  ORACLE_NOT_EQUALS_CLOB
}

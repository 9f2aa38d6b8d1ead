/*
 * Immutable comparison holding a left operand, an operator and a right operand, used as the leaf
 * node of a condition tree. String arguments are wrapped as StringOperand values, and unary
 * operators such as IS_NULL get NoneOperand.INSTANCE on the right. The static factories choose the
 * kind of left operand: a plain value, a PlaceholderOperand, or a column of the target or source
 * table.
 */
package com.lordeTia.dao.conditions;

import java.util.Objects;

public final class Condition implements ConditionExpression {
  private final Operand left;
  private final Operand right;
  private final Operator operator;

  public Condition(String left, Operator operator, String right) {
    this(new StringOperand(left), operator, new StringOperand(right));
  }

  public Condition(String left, Operator operator, Operand operand) {
    this(new StringOperand(left), operator, operand);
  }

  /**
   * Used for unary operators; the right side becomes the shared NoneOperand singleton.
   */
  public Condition(String left, Operator operator) {
    this(new StringOperand(left), operator, NoneOperand.INSTANCE);
  }

  public Condition(TargetTableColumn left, Operator operator) {
    this(left, operator, NoneOperand.INSTANCE);
  }

  public Condition(SourceTableColumn left, Operator operator) {
    this(left, operator, NoneOperand.INSTANCE);
  }

  /**
   * Java picks this overload over the Operand one when the left argument's static type is
   * StringOperand; both store the same fields.
   */
  public Condition(StringOperand left, Operator operator, Operand right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Condition(Operand left, Operator operator, Operand right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Operand getLeft() {
    return left;
  }

  public Operand getRight() {
    return right;
  }

  public Operator getOperator() {
    return operator;
  }

  public static Condition isNull(String columnName) {
    return new Condition(columnName, Operator.IS_NULL);
  }

  public static Condition isNotNull(String columnName) {
    return new Condition(columnName, Operator.IS_NOT_NULL);
  }

  /**
   * Unlike isNull, the left side is a placeholder, so the name must pass PlaceholderOperand's
   * alphanumeric-or-underscore check or construction fails.
   */
  public static Condition valueOfColumnIsNull(String columnName) {
    return new Condition(new PlaceholderOperand(columnName), Operator.IS_NULL, NoneOperand.INSTANCE);
  }

  public static Condition valueOfColumnIsNotNull(String columnName) {
    return new Condition(new PlaceholderOperand(columnName), Operator.IS_NOT_NULL, NoneOperand.INSTANCE);
  }

  public static Condition columnInTargetTableIsNull(String columnName) {
    return new Condition(new TargetTableColumn(columnName), Operator.IS_NULL);
  }

  public static Condition columnInTargetTableIsNotNull(String columnName) {
    return new Condition(new TargetTableColumn(columnName), Operator.IS_NOT_NULL);
  }

  public static Condition columnInSourceTableIsNull(String columnName) {
    return new Condition(new SourceTableColumn(columnName), Operator.IS_NULL);
  }

  public static Condition columnInSourceTableIsNotNull(String columnName) {
    return new Condition(new SourceTableColumn(columnName), Operator.IS_NOT_NULL);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Condition that) {
      return Objects.equals(left, that.left) && Objects.equals(right, that.right) && operator == that.operator;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right, operator);
  }

  @Override
  public String toString() {
    // Uses the operator's enum name, so new Condition("status", EQUALS_TO, "open") prints as
    // "status EQUALS_TO open".
    return left + " " + operator + " " + right;
  }
}

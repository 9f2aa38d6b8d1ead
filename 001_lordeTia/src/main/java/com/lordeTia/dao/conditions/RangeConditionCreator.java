/*
 * Turns one endpoint of a Guava range into a Condition on a column. CLOSED bounds use inclusive
 * operators, and every other bound type uses strict ones.
 */
package com.lordeTia.dao.conditions;

import com.google.common.collect.BoundType;

public class RangeConditionCreator {

  public Condition appendLowerBound(String columnName, Object bound, BoundType boundType) {
    Operator operator;
    if (boundType == BoundType.CLOSED) {
      operator = Operator.GREATER_THAN_OR_EQUAL_TO;
    } else {
      operator = Operator.GREATER_THAN;
    }
    // The bound becomes a plain string value through toString, so a null bound throws
    // NullPointerException.
    return new Condition(columnName, operator, bound.toString());
  }

  public Condition appendUpperBound(String columnName, Object bound, BoundType boundType) {
    Operator operator;
    if (boundType == BoundType.CLOSED) {
      operator = Operator.LESS_THAN_OR_EQUAL_TO;
    } else {
      operator = Operator.LESS_THAN;
    }
    return new Condition(columnName, operator, bound.toString());
  }
}

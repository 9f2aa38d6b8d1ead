/*
 * Sealed node type of a condition tree; only an empty Conditions group reports itself empty.
 */
package com.lordeTia.dao.conditions;

public sealed interface ConditionExpression permits Condition, Conditions {
  default boolean isEmpty() {
    if (this instanceof Conditions conditions) {
      return conditions.isEmpty();
    }
    return false;
  }
}

/*
 * Record grouping condition expressions under AND or OR, forming the inner nodes of a condition
 * tree whose leaves are Condition objects. The and factories drop empty sub-expressions and treat
 * null input as the shared EMPTY group. The or factories keep their input as given. withRange
 * appends lower and upper bound comparisons on one column, built by a shared RangeConditionCreator
 * from a Guava Range.
 */
package com.lordeTia.dao.conditions;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record Conditions(List<ConditionExpression> conditions, ConditionOperator operator)
    implements Iterable<ConditionExpression>, ConditionExpression {
  /**
   * Shared empty AND group returned by empty(), and the base for of and the two-argument
   * withRange.
   */
  private static final Conditions EMPTY = new Conditions(List.of(), ConditionOperator.AND);
  private static final RangeConditionCreator rangeConditionCreator = new RangeConditionCreator();

  public static Conditions empty() {
    return EMPTY;
  }

  public static Conditions nonNull(Conditions conditions) {
    return conditions == null ? empty() : conditions;
  }

  private static List<ConditionExpression> nonNull(List<ConditionExpression> conditions) {
    return conditions == null ? List.of() : conditions;
  }

  /**
   * Merges into EMPTY through and(Conditions, Condition...), so the result is always a Conditions,
   * even for a single condition.
   */
  public static Conditions of(Condition... conditionsToAdd) {
    return and(EMPTY, conditionsToAdd);
  }

  public static ConditionExpression and(ConditionExpression... conditionsToAdd) {
    if (conditionsToAdd == null || conditionsToAdd.length == 0) {
      return empty();
    }
    List<ConditionExpression> filtered = Arrays.stream(conditionsToAdd)
        .filter(Objects::nonNull)
        .filter(it -> !it.isEmpty())
        .toList();
    if (filtered.isEmpty()) {
      return empty();
    }
    // A lone Condition is returned unwrapped, but a lone Conditions group is still wrapped in a
    // new AND group.
    if (filtered.size() == 1 && filtered.getFirst() instanceof Condition) {
      return filtered.getFirst();
    }
    return new Conditions(filtered, ConditionOperator.AND);
  }

  /**
   * If every child is empty, the result is a new empty group rather than EMPTY, though it compares
   * equal to EMPTY.
   */
  public static Conditions and(List<ConditionExpression> conditionsToAdd) {
    return conditionsToAdd == null || conditionsToAdd.isEmpty() ? empty() :
        new Conditions(conditionsToAdd.stream().filter(it -> !it.isEmpty()).toList(), ConditionOperator.AND);
  }

  /**
   * The new conditions go after the existing ones, and the existing group's operator is dropped:
   * the result is always AND.
   */
  public static Conditions and(Conditions conditions, Condition... conditionsToAdd) {
    conditionsToAdd = conditionsToAdd == null ? new Condition[0] : conditionsToAdd;
    conditions = nonNull(conditions);
    List<ConditionExpression> mergedConditions = new ArrayList<>(conditions.size() + conditionsToAdd.length);
    mergedConditions.addAll(conditions.conditions);
    Collections.addAll(mergedConditions, conditionsToAdd);
    return and(mergedConditions);
  }

  public static Conditions and(Conditions conditions, Optional<Condition> conditionToAdd) {
    conditions = nonNull(conditions);
    return conditionToAdd.isPresent() ? and(conditions, conditionToAdd.get()) : conditions;
  }

  public static Conditions or(List<? extends ConditionExpression> conditions) {
    return conditions == null || conditions.isEmpty() ? empty() :
        new Conditions(List.copyOf(conditions), ConditionOperator.OR);
  }

  /**
   * A null array gives EMPTY, which is an AND group; unlike the list overload, the elements are
   * neither copied nor filtered.
   */
  public static Conditions or(ConditionExpression... conditions) {
    return conditions == null ? empty() :
        new Conditions(nonNull(Arrays.asList(conditions)), ConditionOperator.OR);
  }

  /**
   * Keeps the input group's operator, so bounds added to an OR group are ORed. For example, range
   * [a..m) on col adds "col GREATER_THAN_OR_EQUAL_TO a" and "col LESS_THAN m". An unbounded range,
   * a null range or SysIdRangeSplitter.SINGLE_RANGE returns the input unchanged.
   */
  public static Conditions withRange(Conditions conditions, String columnName, Range<String> range) {
    int rangeConditionsToAdd = countRangeConditionsToAdd(range);
    if (rangeConditionsToAdd == 0) {
      return conditions;
    }
    List<ConditionExpression> conditionList = new ArrayList<>(conditions.conditions.size() + rangeConditionsToAdd);
    conditionList.addAll(conditions.conditions);
    addRange(conditionList, columnName, range);
    return new Conditions(conditionList, conditions.operator);
  }

  public static Conditions withRange(String columnName, Range<String> range) {
    return withRange(EMPTY, columnName, range);
  }

  private static void addRange(List<ConditionExpression> conditionList, String columnName, Range<String> range) {
    if (range != null && range.hasLowerBound()) {
      conditionList.add(rangeConditionCreator.appendLowerBound(columnName, range.lowerEndpoint(), range.lowerBoundType()));
    }
    if (range != null && range.hasUpperBound()) {
      conditionList.add(rangeConditionCreator.appendUpperBound(columnName, range.upperEndpoint(), range.upperBoundType()));
    }
  }

  private static int addLowerRangeCondition(Range<String> range) {
    return range != null && range.hasLowerBound() ? 1 : 0;
  }

  private static int addUpperRangeCondition(Range<String> range) {
    return range != null && range.hasUpperBound() ? 1 : 0;
  }

  private static int countRangeConditionsToAdd(Range<String> range) {
    if (SysIdRangeSplitter.SINGLE_RANGE.equals(range)) {
      return 0;
    }
    return addLowerRangeCondition(range) + addUpperRangeCondition(range);
  }

  @Override
  public Iterator<ConditionExpression> iterator() {
    return conditions.iterator();
  }

  public int size() {
    return conditions.size();
  }

  @Override
  public boolean isEmpty() {
    return conditions.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    // The child list and the operator take part in equality and the hash.
    return this == o || (o instanceof Conditions that) && Objects.equals(conditions, that.conditions)
        && operator == that.operator;
  }

  @Override
  public int hashCode() {
    return Objects.hash(conditions, operator);
  }

  @Override
  public String toString() {
    // Children are joined with a leading space each and without the operator, so AND and OR groups
    // with the same children print alike.
    if (conditions == null || conditions.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (ConditionExpression condition : conditions) {
      sb.append(" ").append(condition);
    }
    return sb.toString();
  }

  public enum ConditionOperator {
    AND, OR
  }
}

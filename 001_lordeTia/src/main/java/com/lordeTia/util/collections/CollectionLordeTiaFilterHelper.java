/*
 * Applies a LordeTiaFilter to a list of rows held as maps from column name to value. filter first
 * keeps the rows whose nested condition tree evaluates true, then sorts them by the filter's
 * order-by columns. evaluateConditionGroup walks groups recursively and hands each leaf to
 * evaluateConditionItem, which compares the row's column value with the condition value according
 * to the operator.
 */
package com.lordeTia.util.collections;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.LordeTiaFilter;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Filters and sorts an in-memory list of row maps following a LordeTiaFilter.
 */
public class CollectionLordeTiaFilterHelper {

    private CollectionLordeTiaFilterHelper() {
    }

    public static List<Map<String, Object>> filter(List<Map<String, Object>> collection, LordeTiaFilter filter) {
        // With no conditions and no ordering, the caller's own list is returned unchanged;
        // otherwise the result is an unmodifiable list from Stream.toList.
        List<Map<String, Object>> filtered = collection;
        if (filter.getFilterConditions() != null) {
            filtered = collection.stream().filter(item -> evaluateConditionGroup(filter.getFilterConditions(), item)).toList();
        }

        if (filter.getOrderBy() != null && filter.getOrderBy().length > 0) {
            Comparator<Map<String, Object>> comparator = createComparator(filter);
            // Stream sorting of a list is stable, so rows that compare equal keep their filtered
            // order.
            return filtered.stream().sorted(comparator).toList();
        }

        return filtered;
    }

    private static <T> boolean evaluateConditionGroup(ConditionGroup group, Map<String, Object> item) {
        List<Condition> conditions = group.getGroup();

        // Seeds the result with the identity value of the operator: true for AND, false for OR. An
        // empty group therefore matches every row under AND and no row under OR.
        boolean result = group.getOperator() == ConditionGroup.ConditionGroupOperator.AND;

        for (Condition condition : conditions) {
            boolean conditionResult;
            if (condition instanceof ConditionItem conditionItem) {
                conditionResult = evaluateConditionItem(conditionItem, item);
            } else {
                // Any condition that is not a ConditionItem is treated as a nested group.
                conditionResult = evaluateConditionGroup((ConditionGroup) condition, item);
            }

            if (group.getOperator() == ConditionGroup.ConditionGroupOperator.AND) {
                // Short-circuits: the first false child ends an AND group and the first true child
                // ends an OR group, so later children are not evaluated.
                result &= conditionResult;
                if (!result) {
                    return false;
                }
            } else {
                result |= conditionResult;
                if (result) {
                    return true;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static boolean evaluateConditionItem(ConditionItem conditionItem, Map<String, Object> item) {

        Object fieldValue = item.get(conditionItem.getEntry().getColumnName());
        Object value = conditionItem.getValue();

        // File size, date-time and long conditions keep their raw value, so ordering compares
        // numbers or dates. Every other type is compared against the value's string form.
        if (conditionItem.getEntry().getType().equals(ConditionType.FILE_SIZE)
                || conditionItem.getEntry().getType().equals(ConditionType.DATE_TIME)
                || conditionItem.getEntry().getType().equals(ConditionType.LONG)) {
            // keep original value
        } else {
            value = conditionItem.getValueAsString();
        }

        ConditionOperator operator = conditionItem.getOperator();

        boolean equals;
        switch (operator) {
            case EQUAL:
                equals = Objects.equals(fieldValue, value);
                break;
            case NOT_EQUAL:
                equals = !Objects.equals(fieldValue, value);
                break;
            case IS_EMPTY:
                // Only String column values can be empty; a null or non-string value fails both
                // emptiness tests.
                equals = (fieldValue instanceof String) && ((String) fieldValue).isEmpty();
                break;
            case IS_NOT_EMPTY:
                equals = (fieldValue instanceof String) && !((String) fieldValue).isEmpty();
                break;
            case IS_NULL:
                equals = fieldValue == null;
                break;
            case IS_NOT_NULL:
                equals = fieldValue != null;
                break;
            case GT, AFTER:
                // Ordering tests need both sides to be Comparable, otherwise the condition is
                // false. AFTER, BEFORE and their inclusive forms share the same logic as the
                // numeric operators.
                equals = (fieldValue instanceof Comparable && value instanceof Comparable)
                        && ((Comparable<Object>) fieldValue).compareTo(value) > 0;
                break;
            case GE, AT_OR_AFTER:
                equals = (fieldValue instanceof Comparable && value instanceof Comparable)
                        && ((Comparable<Object>) fieldValue).compareTo(value) >= 0;
                break;
            case LT, BEFORE:
                equals = (fieldValue instanceof Comparable && value instanceof Comparable)
                        && ((Comparable<Object>) fieldValue).compareTo(value) < 0;
                break;
            case LE, AT_OR_BEFORE:
                equals = (fieldValue instanceof Comparable && value instanceof Comparable)
                        && ((Comparable<Object>) fieldValue).compareTo(value) <= 0;
                break;
            case LIKE:
                // LIKE is a plain substring test, not a SQL pattern: "report.pdf" matches the
                // value "port".
                equals = (fieldValue instanceof String && ((String) fieldValue).contains((String) value));
                break;
            case NOT_LIKE:
                equals = (fieldValue instanceof String && !((String) fieldValue).contains((String) value));
                break;
            case STARTS_WITH:
                equals = (fieldValue instanceof String && ((String) fieldValue).startsWith((String) value));
                break;
            case ENDS_WITH:
                equals = (fieldValue instanceof String && ((String) fieldValue).endsWith((String) value));
                break;
            case IS_TRUE:
                equals = Boolean.TRUE.equals(fieldValue);
                break;
            case IS_FALSE:
                equals = Boolean.FALSE.equals(fieldValue);
                break;
            case IN:
                // Delegates to evaluateIn. NOT_IN is simply its negation, so a row whose value is
                // absent from the list matches.
                equals = evaluateIn(value, fieldValue);
                break;
            case NOT_IN:
                equals = !evaluateIn(value, fieldValue);
                break;
            case BETWEEN, ON:
                // BETWEEN and ON expect a two-element array and test an inclusive range: with
                // bounds {10, 20}, the values 10 and 20 match but 21 does not.
                equals = value instanceof Object[] values && values.length == 2 && fieldValue instanceof Comparable
                        && ((Comparable<Object>) fieldValue).compareTo(values[0]) >= 0
                        && ((Comparable<Object>) fieldValue).compareTo(values[1]) <= 0;
                break;
            case NOT_ON:
                // NOT_ON is the complement of that inclusive range, true only below the first
                // bound or above the second.
                equals = value instanceof Object[] values && values.length == 2 && fieldValue instanceof Comparable
                        && (((Comparable<Object>) fieldValue).compareTo(values[0]) < 0
                                || ((Comparable<Object>) fieldValue).compareTo(values[1]) > 0);
                break;
            default:
                // Operators without a case here never match.
                equals = false;
                break;
        }

        return equals;
    }

    private static boolean evaluateIn(Object value, Object fieldValue) {
        // A List value means a membership test; any other value is compared for plain equality
        // with the column value.
        if (value instanceof List<?> list) {
            return list.contains(fieldValue);
        } else {
            return value.equals(fieldValue);
        }
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Map<String, Object>> createComparator(LordeTiaFilter filter) {
        return (o1, o2) -> {
            for (int i = 0; i < filter.getOrderBy().length; i++) {
                String fieldName = filter.getOrderBy()[i];
                // A column is sorted ascending unless the ascending array has an entry at the same
                // index that says otherwise. A missing or shorter array leaves the remaining
                // columns ascending.
                boolean isAscending = filter.getAscending() == null || i >= filter.getAscending().length
                        || filter.getAscendingAt(i);

                Comparable<Object> value1 = (Comparable<Object>) o1.get(fieldName);
                Comparable<Object> value2 = (Comparable<Object>) o2.get(fieldName);

                // If either row lacks a value for a column, that column counts as a tie and the
                // next order-by column decides.
                if (value1 != null && value2 != null) {
                    int comparison = value1.compareTo(value2);
                    if (comparison != 0) {
                        return isAscending ? comparison : -comparison;
                    }
                }
            }
            return 0;
        };
    }
}

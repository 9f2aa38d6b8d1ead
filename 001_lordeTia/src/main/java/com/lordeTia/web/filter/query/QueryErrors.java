/*
 * Builds the English text of query parsing error messages from column names, operators, values and
 * choice definitions. Null inputs are replaced by empty strings, or by "unknown" for a missing
 * choice. The empty-value message classifies the column as text, numeric or date/time through
 * fixed type sets and, for "is" and "is not", points to the matching "is empty" or "is not empty"
 * operator.
 */
package com.lordeTia.web.filter.query;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dto.ChoiceDto;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides specialized error messages related to QueryParsingExceptions.
 */
public class QueryErrors {

    /**
     * Groups column types by the wording used in empty-value messages; a type in none of the sets,
     * or a null type, leaves the type word empty.
     */
    private static class TypesWithIsEmptySupport {
        private static final ImmutableSet<ConditionType> TEXT = ImmutableSet.of(
                ConditionType.STRING, ConditionType.DOMAIN_ID, ConditionType.DOMAIN_PATH,
                ConditionType.QUERY_BUILDER_GUID);

        private static final ImmutableSet<ConditionType> NUMERIC = ImmutableSet.of(
                ConditionType.INTEGER, ConditionType.DOUBLE, ConditionType.LONG, ConditionType.SELECT_QUERY_BUILDER_NUMBER);

        private static final ImmutableSet<ConditionType> DATE_TIME = ImmutableSet.of(
                ConditionType.QUERY_BUILDER_DUE_DATE, ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME);
    }

    public String columnNotFound(String columnName, String tableName) {
        return String.format("Column \"%s\" not found in table \"%s\".", valueToString(columnName), valueToString(tableName));
    }

    /**
     * Allowed operators are listed quoted and comma-separated; an empty or null list gives an
     * empty list text.
     */
    public String invalidOperator(String columnName, String operator, List<ConditionOperator> allowedOperators) {
        return String.format("Column \"%s\" does not support \"%s\" operator. Allowed operators: %s.",
                valueToString(columnName), valueToString(operator), valuesToString(allowedOperators));
    }

    /**
     * The rejected values are joined with commas without quotes, while the allowed choice values
     * are each quoted.
     */
    public String emptyValueErrorMessage(ConditionItem conditionItem, String[] values, ChoiceDto choice) {
        return String.format("Cannot use value \"%s\" in field \"%s\". Allowed values: %s.",
                valuesToString(values), extractColumnName(conditionItem), allowedChoicesAsString(choice));
    }

    public String emptyValueErrorMessage(ConditionItem conditionItem, ConditionOperator operator) {
        String columnName = extractColumnName(conditionItem);
        String serviceNowOperator = operator != null ? operator.getServiceNowOperator() : "";
        // A missing entry or entry type yields null, which matches none of the sets.
        ConditionType type = conditionItem.getEntry() != null && conditionItem.getEntry().getType() != null
                ? conditionItem.getEntry().getType() : null;
        String columnType = "";
        if (TypesWithIsEmptySupport.TEXT.contains(type)) {
            columnType = "text";
        } else if (TypesWithIsEmptySupport.NUMERIC.contains(type)) {
            columnType = "numeric";
        } else if (TypesWithIsEmptySupport.DATE_TIME.contains(type)) {
            columnType = "date/time";
        }

        String message;
        // The message variant is chosen from the item's own operator, while the operator text
        // shown comes from the operator argument, which may be null and then shows as empty.
        if (conditionItem.getOperator() == ConditionOperator.EQUAL) {
            message = String.format("Non-empty value is expected when filtering %s column \"%s\" using \"is\" (\"%s\") operator." +
                            " To match an empty value, use \"is empty\" (\"%s\") operator.",
                    columnType, columnName, serviceNowOperator, ConditionOperator.IS_EMPTY.getServiceNowOperator());
        } else if (conditionItem.getOperator() == ConditionOperator.NOT_EQUAL) {
            message = String.format("Non-empty value is expected when filtering %s column \"%s\" using \"is not\" (\"%s\") operator." +
                            " To not match an empty value, use \"is not empty\" (\"%s\") operator.",
                    columnType, columnName, serviceNowOperator, ConditionOperator.IS_NOT_EMPTY.getServiceNowOperator());
        } else {
            message = String.format("Non-empty value is expected when filtering %s column \"%s\" using \"%s\" operator.",
                    columnType, columnName, serviceNowOperator);
        }

        return message;
    }

    public String unknownExpression(String token) {
        return String.format("The query contains unknown expression: \"%s\".", token);
    }

    /**
     * A token without a type shows an empty operator name.
     */
    public String valueExpected(QueryTokenizer.Token unexpected) {
        return String.format("Value was expected. Instead, operator was found: \"%s\".",
                unexpected.type() != null ? unexpected.type().asHumanReadable() : "");
    }

    public String queryNotEndedProperly() {
        return "The query ends unexpectedly.";
    }

    private String valuesToString(String[] values) {
        return values != null ? String.join(", ", values) : "";
    }

    /**
     * Each element's toString is wrapped in double quotes, e.g. "a", "b".
     */
    private String valuesToString(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return values.stream()
                .map(it -> "\"" + valueToString(it.toString()) + "\"")
                .collect(Collectors.joining(", "));
    }

    private String valueToString(String value) {
        return value != null ? value : "";
    }

    private String extractColumnName(ConditionItem conditionItem) {
        return conditionItem.getEntry() != null && conditionItem.getEntry().getColumnName() != null ?
                conditionItem.getEntry().getColumnName() : "";
    }

    /**
     * A null choice reports "unknown". Otherwise each choice value, with null shown as empty, is
     * quoted and joined with commas.
     */
    private String allowedChoicesAsString(ChoiceDto choice) {
        if (choice == null) {
            return "unknown";
        }
        return choice.getChoiceValues().stream()
                .map(it -> "\"" + valueToString(it.value()) + "\"")
                .collect(Collectors.joining(", "));
    }

}

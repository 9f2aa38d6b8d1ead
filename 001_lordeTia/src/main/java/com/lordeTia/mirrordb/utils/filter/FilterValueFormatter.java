/*
 * Turns filter condition values into values for query conditions. Callers pick an entry point by
 * the shape of the condition: rangeComparisonValue for one bound, dateRangeValues for a start and
 * end date, and boundsValues for two plain values or two durations. Each entry point ends in
 * formatValue, which cuts dates to whole seconds, reads four-part arrays as durations, and joins
 * other arrays into comma-separated text. Before that, datePart swaps a due-date constant name for
 * its start or end date. The class keeps no state beyond two constants, so one instance can serve
 * any number of calls.
 */
package com.lordeTia.mirrordb.utils.filter;

import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;
import com.lordeTia.util.sql.JDBCTypeUtils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

/**
 * Internal helper responsible for formatting filter values (dates, due dates, durations, bounds).
 */
class FilterValueFormatter {

    /**
     * Number of parts in one duration value, which parseDuration reads in the order days, hours,
     * minutes, seconds.
     */
    private static final int DURATION_PARTS = 4;
    /**
     * Two durations back to back, as boundsValues expects: items 0-3 are the start and items 4-7
     * are the end.
     */
    private static final int BETWEEN_DURATION_PARTS = 8;

    Object[] extractValues(Object rawValue) {
        // A non-array is wrapped as a one-element array, so a null raw value gives {null} rather
        // than an empty array.
        return rawValue instanceof Object[] array ? array : new Object[]{rawValue};
    }

    boolean isDateType(ConditionItem conditionItem) {
        ConditionType conditionType = conditionItem.getEntry().getType();
        return ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME.equals(conditionType)
                || ConditionType.QUERY_BUILDER_DUE_DATE.equals(conditionType);
    }

    Object formatValue(Object value, String columnName, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        // Dates lose their fractional seconds, e.g. 12:00:05.789 becomes 12:00:05, so comparisons
        // work at second precision.
        if (value instanceof LocalDateTime localDateTime) {
            return localDateTime.truncatedTo(ChronoUnit.SECONDS);
        }
        if (value instanceof Date date) {
            // A java.util.Date becomes a Timestamp for the same instant, cut to whole seconds.
            return new Timestamp(date.toInstant().truncatedTo(ChronoUnit.SECONDS).toEpochMilli());
        }
        if (value instanceof Object[] valueItems) {
            // Exactly four items are read as a duration, even inside a nested array. A numeric
            // column gets milliseconds and any other column gets a Timestamp.
            if (valueItems.length == DURATION_PARTS) {
                return formatDuration(valueItems, JDBCTypeUtils.isNumeric(columnsAndJdbcTypes.get(columnName)));
            }
            // Null items throw IllegalArgumentException. The other items are formatted one by one
            // and joined, e.g. {"a", "b"} gives "a, b".
            Assert.noNullElements(valueItems, "Filter value must not contain null items");
            return Arrays.stream(valueItems)
                    .map(item -> formatValue(item, columnName, columnsAndJdbcTypes))
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));
        }
        // Other values become their string form, e.g. the Integer 42 gives "42", while null passes
        // through as null.
        return value != null ? String.valueOf(value) : null;
    }

    String formatAsStringValue(Object value) {
        if (value instanceof Object[] valueItems) {
            Assert.noNullElements(valueItems, "Filter value must not contain null items");
            return Arrays.stream(valueItems)
                    .map(this::formatAsStringValue)
                    .collect(Collectors.joining(", "));
        }
        // Unlike formatValue, null becomes an empty string here, and no date or duration handling
        // applies.
        return value == null ? "" : String.valueOf(value);
    }

    Object rangeComparisonValue(ConditionItem conditionItem, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        String columnName = conditionItem.getEntry().getColumnName();
        if (isDateType(conditionItem)) {
            // For date-type conditions the comparison point is the end of a due-date range for
            // AFTER and AT_OR_BEFORE, else its start, or the value itself.
            boolean isStart = conditionItem.getOperator() != ConditionOperator.AFTER && conditionItem.getOperator() != ConditionOperator.AT_OR_BEFORE;
            return datePart(conditionItem.getValue(), isStart, columnName, columnsAndJdbcTypes);
        }
        // Other condition types use the string value, which formatValue still joins, or reads as a
        // duration if it is a four-item array.
        return formatValue(conditionItem.getValueAsString(), columnName, columnsAndJdbcTypes);
    }

    List<Object> dateRangeValues(ConditionItem conditionItem, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        String columnName = conditionItem.getEntry().getColumnName();
        // A single value serves as both start and end, so a due-date name gives its own start and
        // end dates. An empty array fails at index 0.
        Object[] sourceDateValues = extractValues(conditionItem.getValue());

        Object start = datePart(sourceDateValues[0], true, columnName, columnsAndJdbcTypes);
        Object end = datePart(
                sourceDateValues.length > 1 ? sourceDateValues[1] : sourceDateValues[0],
                false,
                columnName,
                columnsAndJdbcTypes
        );
        // List.of throws NullPointerException if either part formats to null, e.g. when the value
        // is null.
        return List.of(start, end);
    }

    List<Object> boundsValues(ConditionItem conditionItem, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        String columnName = conditionItem.getEntry().getColumnName();
        Object[] valueItems = extractValues(conditionItem.getValueAsString());

        Object[] startDuration;
        Object[] endDuration;

        // Eight items split into two four-part durations. Otherwise only the first two items are
        // used, and fewer than two throw ArrayIndexOutOfBoundsException.
        if (valueItems.length == BETWEEN_DURATION_PARTS) {
            startDuration = Arrays.copyOfRange(valueItems, 0, DURATION_PARTS);
            endDuration = Arrays.copyOfRange(valueItems, DURATION_PARTS, BETWEEN_DURATION_PARTS);
        } else {
            // Each bound is wrapped on its own, so formatValue joins a single item, e.g. {"5",
            // "10"} gives "5" and "10".
            startDuration = new Object[]{valueItems[0]};
            endDuration = new Object[]{valueItems[1]};
        }
        return List.of(
                formatValue(startDuration, columnName, columnsAndJdbcTypes),
                formatValue(endDuration, columnName, columnsAndJdbcTypes)
        );
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private Object datePart(Object value, boolean isStart, String columnName, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        // Only a String equal to a constant name matches, so the cast and valueOf below cannot
        // fail for a matched value.
        if (isDueDate(value)) {
            ConditionTypeDueDateValue dueDateValue = ConditionTypeDueDateValue.valueOf((String) value);
            Object date = isStart ? dueDateValue.getStartDate() : dueDateValue.getEndDate();
            return formatValue(date, columnName, columnsAndJdbcTypes);
        }
        return formatValue(value, columnName, columnsAndJdbcTypes);
    }

    private boolean isDueDate(Object value) {
        // Compares the value against each constant name in turn; a non-String never equals a name,
        // so it returns false.
        return Arrays
                .stream(ConditionTypeDueDateValue.values())
                .map(Enum::name)
                .anyMatch(dueDate -> dueDate.equals(value));
    }

    private Object formatDuration(Object[] durationParts, boolean asNumber) {
        // Example: {"1", "2", "", "30"} is 1 day, 2 hours and 30 seconds, which is 93,630,000 ms.
        long milliseconds = parseDuration(durationParts).toMillis();
        if (asNumber) {
            return milliseconds;
        }
        // The millisecond count is read as an offset from the epoch in UTC, so the example gives
        // 1970-01-02 02:00:30, and Timestamp.valueOf keeps those wall-clock fields.
        LocalDateTime localDateTime = Instant.ofEpochMilli(milliseconds).atZone(ZoneOffset.UTC).toLocalDateTime();
        return Timestamp.valueOf(localDateTime);
    }

    private Duration parseDuration(Object[] durationParts) {
        return Duration
                .ofDays(parseNumber(durationParts[0]))
                .plusHours(parseNumber(durationParts[1]))
                .plusMinutes(parseNumber(durationParts[2]))
                .plusSeconds(parseNumber(durationParts[3]));
    }

    private long parseNumber(Object durationPart) {
        // Parts must be Strings or null. Another type throws ClassCastException, and non-numeric
        // text throws NumberFormatException from Long.parseLong.
        String value = (String) durationPart;
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }
}

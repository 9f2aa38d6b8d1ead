/*
 * Represents one record as an insertion-ordered map from column name to any value, plus a
 * containsAllColumns flag that every constructor sets to true. The accessors treat a missing
 * column in different ways: getRawValue and getValueAsNonNullString throw, getValueOfColumn
 * returns null, and getValueAsNonNullString turns a stored null into "". getValues and the
 * iteration helpers follow the order in which columns were first added, and tweakValues rewrites
 * values in place.
 */
package com.lordeTia.dto.snc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.service.LordeTiaException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public class RecordRow {

    /**
     * Putting a value under an existing key keeps that key's original position.
     */
    private final LinkedHashMap<String, Object> columns;
    /**
     * Only the constructors and the setter write this flag; no method here reads it.
     */
    private Boolean containsAllColumns;

    /**
     * A null count uses the LinkedHashMap default sizing.
     */
    public RecordRow(Integer expectedColumnCount) {
        columns = expectedColumnCount != null ?
                Maps.newLinkedHashMapWithExpectedSize(expectedColumnCount) : new LinkedHashMap<>();
        containsAllColumns = Boolean.TRUE;
    }

    public RecordRow() {
        this((Integer) null);
    }

    public RecordRow(String columnName, Object columnValue) {
        this(1);
        addColumn(columnName, columnValue);
    }

    /**
     * Takes the caller's map without copying it, so later changes to that map show in the row.
     */
    private RecordRow(LinkedHashMap<String, Object> columns) {
        this.columns = columns;
        containsAllColumns = true;
    }

    public static <T> RecordRow fromLinkedHashMapColumns(LinkedHashMap<String, Object> columns) {
        return new RecordRow(columns);
    }

    public static RecordRow newWithExpectedColumnsSize(Integer expectedColumnCount) {
        return new RecordRow(expectedColumnCount);
    }

    public static RecordRow withColumn(String columnName, Object columnValue) {
        RecordRow row = new RecordRow();
        row.setValue(columnName, columnValue);
        return row;
    }

    /**
     * Each value goes through valueProcessor together with its key, and columns follow the entry
     * set's iteration order.
     */
    public static <T> RecordRow fromEntrySet(Set<Map.Entry<String, T>> entrySet,
                                             BiFunction<String, T, Object> valueProcessor) {
        RecordRow recordRow = new RecordRow(entrySet.size());

        for (Map.Entry<String, T> item : entrySet) {
            recordRow.addColumn(item.getKey(), valueProcessor.apply(item.getKey(), item.getValue()));
        }

        return recordRow;
    }

    /**
     * Tells an absent column, which throws, apart from a column that is present and holds null,
     * which returns null.
     */
    public Object getRawValue(String columnName) {
        if (!columns.containsKey(columnName)) {
            throw new LordeTiaException("Column not found: " + columnName);
        }

        return columns.get(columnName);
    }

    public boolean containsColumn(String columnName) {
        return columns.containsKey(columnName);
    }

    /**
     * Returns null for a missing or null value and String.valueOf otherwise, so an Integer 42
     * becomes "42".
     */
    public String getValueOfColumn(String columnName) {
        Object value = columns.get(columnName);
        if (columns.containsKey(columnName) && value != null) {
            return String.valueOf(value);
        } else {
            return null;
        }
    }

    public Object getValueOfColumnAsObject(String columnName) {
        return columns.get(columnName);
    }

    /**
     * A missing, null or "" value gives null, a Date is returned as is and a Calendar is
     * converted; any other type, such as a Long, throws.
     */
    public Date getValueOfColumnAsDate(String columnName) {
        Object value = columns.get(columnName);
        if (columns.containsKey(columnName) && value != null && !"".equals(value)) {

            if (value instanceof Date) {
                return (Date) value;
            } else if (value instanceof Calendar) {
                return ((Calendar) value).getTime();
            }

            throw new LordeTiaException("Failed to get date from " + columnName + ". Value: " + value);
        } else {
            return null;
        }
    }

    /**
     * Throws through getRawValue when the column is missing.
     */
    public String getValueAsNonNullString(String columnName) {
        Object value = getRawValue(columnName);
        return value != null ? value.toString() : "";
    }

    /**
     * Overwrites any existing value and returns this row so that calls can be chained.
     */
    public RecordRow addColumn(String name, Object value) {
        columns.put(name, value);
        return this;
    }

    public void setValue(String columnName, Object value) {
        columns.put(columnName, value);
    }

    public Boolean getContainsAllColumns() {
        return containsAllColumns;
    }

    public void setContainsAllColumns(Boolean containsAllColumns) {
        this.containsAllColumns = containsAllColumns;
    }

    /**
     * @param expectedColumns list of columns that are expected to be in the row
     * @return list of missing columns or list of length 0. Please note the immutability of the returned list.
     */
    public ImmutableList<String> getMissingColumns(List<String> expectedColumns) {
        // The builder is created only when a column is missing, and the result keeps the order of
        // expectedColumns.
        ImmutableList.Builder<String> missingColumnsBuilder = null;

        for (String expectedColumn : expectedColumns) {
            if (!columns.containsKey(expectedColumn)) {
                if (missingColumnsBuilder == null) {
                    missingColumnsBuilder = ImmutableList.builderWithExpectedSize(2);
                }
                missingColumnsBuilder.add(expectedColumn);
            }

        }

        return missingColumnsBuilder != null ? missingColumnsBuilder.build() : ImmutableList.of();
    }

    /**
     * Builds "name=value" pairs joined by ", ", such as "a=1, b=null".
     */
    public String getValues() {
        StringBuilder result = new StringBuilder();
        withEachColumn((i, columnName, value) -> {
            if (i > 0) {
                result.append(", ");
            }
            result.append(columnName).append("=");
            if (value instanceof Calendar cal) {
                // SimpleDateFormat formats the Calendar's time in the JVM default time zone, not
                // the Calendar's own zone.
                result.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()));
            } else {
                result.append(value);
            }
        });

        return result.toString();
    }

    public void withEachColumn(BiConsumer<String, Object> columnConsumer) {
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            columnConsumer.accept(entry.getKey(), entry.getValue());
        }
    }

    public Stream<Map.Entry<String, Object>> streamColumns() {
        return columns.entrySet().stream();
    }

    /**
     * Replaces each value with the function's result while keys and order stay the same; the
     * function must not add or remove columns, or LinkedHashMap iteration throws
     * ConcurrentModificationException.
     */
    public void tweakValues(BiFunction<String, Object, Object> columnConsumer) {
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            entry.setValue(columnConsumer.apply(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Passes the zero-based position of each column along with its name and value.
     */
    public void withEachColumn(TriConsumer<Integer, String, Object> columnConsumer) {
        int i = 0;
        for (Map.Entry<String, Object> entry : columns.entrySet()) {
            columnConsumer.accept(i, entry.getKey(), entry.getValue());
            i++;
        }
    }

    @FunctionalInterface
    private interface TriConsumer<T, U, V> {
        void accept(T t, U u, V v);
    }

    /**
     * Returns true for a row with no columns.
     */
    public boolean allValuesAreNull() {
        return columns.entrySet().stream().noneMatch(entry -> entry.getValue() != null);
    }

}

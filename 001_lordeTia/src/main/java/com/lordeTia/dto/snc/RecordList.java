/*
 * Holds an ordered list of RecordRow objects together with the column definitions that describe
 * them and an optional set of column names reported as missing. The constructors and createNew
 * keep their own copy of the MirrorColumns they are given, while setColumns stores the reference
 * as passed. The query methods walk the rows in order and collect one column's values into CSV
 * strings, lists, sets, the latest date or the longest string length per column. partition and
 * getSeparateExistingAndNonExisting build their result lists through createNew and put the same
 * row objects into them, so a row edited in one list shows in the others.
 */
package com.lordeTia.dto.snc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.impl.rest.json.deserializers.record_list.RecordListJsonDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * JSON input for this type is read by RecordListJsonDeserializer rather than Jackson's default
 * collection handling.
 */
@JsonDeserialize(using = RecordListJsonDeserializer.class)
public class RecordList extends ArrayList<RecordRow> {

    /**
     * Column definitions for the rows; this stays null after the no-argument constructor or when a
     * null definition is passed to the one- or two-argument constructors.
     */
    private MirrorColumns columns;
    /**
     * Stays null until addMissingColumns is first called; partitions created by partition point at
     * this same set instance.
     */
    private Set<String> missingColumns;

    /**
     * Unlike the other constructors this one calls getCopy without a null check, so columns must
     * not be null; a null varargs array leaves the list empty.
     */
    public RecordList(MirrorColumns columns, RecordRow... records) {
        this.columns = columns.getCopy();
        if (records != null) {
            addAll(Arrays.asList(records));
        }
    }

    /**
     * Leaves columns null until setColumns is called; partition needs non-null columns.
     */
    public RecordList() {
        super();
    }

    public RecordList(MirrorColumns columns) {
        if (columns != null) {
            this.columns = columns.getCopy();
        }
    }

    public RecordList(MirrorColumns columns, int capacity) {
        super(capacity);
        if (columns != null) {
            this.columns = columns.getCopy();
        }
    }

    /**
     * Adds one single-column row per id in iteration order, keeping duplicates; a null collection
     * gives an empty list.
     */
    public RecordList(MirrorColumns mirrorColumns, String sysIdColumnName, Collection<String> sysIds) {
        this(mirrorColumns);
        if (sysIds != null) {
            for (String sysId : sysIds) {
                add(new RecordRow(sysIdColumnName, sysId));
            }
        }
    }

    /**
     * The stream is consumed here, so the caller cannot reuse it afterwards.
     */
    private RecordList(MirrorColumns mirrorColumns, String sysIdColumnName, Stream<String> sysIds) {
        this(mirrorColumns);
        if (sysIds != null) {
            sysIds.forEach(sysId -> add(new RecordRow(sysIdColumnName, sysId)));
        }
    }

    /**
     * The id column definition is both the list's only column and the key of every row.
     */
    public static RecordList ofSysIdColumns(Collection<String> sysIds) {
        MirrorColumn sysIdColumn = MirrorColumn.getIdColumnDefinition();
        return new RecordList(MirrorColumns.of(sysIdColumn), sysIdColumn.getName(), sysIds);
    }

    public static RecordList ofSysIdColumns(Stream<String> sysIds) {
        MirrorColumn sysIdColumn = MirrorColumn.getIdColumnDefinition();
        return new RecordList(MirrorColumns.of(sysIdColumn), sysIdColumn.getName(), sysIds);
    }

    public MirrorColumns getColumns() {
        return columns;
    }

    /**
     * Stores the reference without copying, unlike the constructors, so later changes the caller
     * makes to this object are visible here.
     */
    public void setColumns(MirrorColumns columns) {
        this.columns = columns;
    }

    /**
     * Returns the first matching row or null; Objects.equals lets a null value match a row whose
     * column holds null, and an Integer 5 never matches "5".
     */
    public RecordRow findRowByColumnValue(String columnName, String value) {
        for (RecordRow recordRow : this) {
            if (recordRow.containsColumn(columnName)
                    && Objects.equals(recordRow.getRawValue(columnName), value)) {
                return recordRow;
            }
        }

        return null;
    }

    /**
     * Rows without the column are skipped, while a null value is written as the text "null"; for
     * example, values a, null and b give "a,null,b".
     */
    public String columnValuesAsCsv(String columnName) {

        StringBuilder commaSeparatedValues = new StringBuilder();
        for (RecordRow row : this) {
            if (row.containsColumn(columnName)) {
                if (!commaSeparatedValues.isEmpty()) {
                    commaSeparatedValues.append(",");
                }
                commaSeparatedValues.append(row.getRawValue(columnName));
            }
        }

        return commaSeparatedValues.toString();

    }

    /**
     * Sets or overwrites the value in each current row only; neither the column definitions nor
     * rows added later are affected.
     */
    public void addColumn(String name, Object value) {
        for (RecordRow row : this) {
            row.addColumn(name, value);
        }
    }

    /**
     * Data in this class is expected to have only string values in columns. It will check the length of the
     * data and compare the max value with the column length information available in the columns.
     * <p>
     * The purpose of this method's result is to compare max sizes of data with column's max sizes and
     * {@link RecordSizesList#listColumnsAndSizes()} tells the user if any column will be too small for the data to insert
     * into the target database.
     */
    public RecordSizesList getMaxDataSizesOfStringColumns() {

        // Maps each column name to its declared length so that every observed maximum can be
        // paired with that length.
        Map<String, Integer> columnSizes =
                Maps.newHashMapWithExpectedSize(columns == null ? 0 : columns.size());

        if (columns != null) {
            for (MirrorColumn column : columns.getCopy()) {
                columnSizes.put(column.getName(), column.getLength());
            }
        }

        // Longest observed length per column; only String values count, so a column that holds
        // only nulls or non-String values gets no entry.
        Map<String, Integer> maxDataSize = new HashMap<>();

        for (RecordRow row : this) {
            row.withEachColumn((columnName, value) -> {
                if (value instanceof String) {
                    int dataLength = ((String) value).length();

                    // The first value seeds the entry and later values replace it only when they
                    // are longer; lengths 3, 7 and 5 leave 7.
                    if (!maxDataSize.containsKey(columnName)) {
                        maxDataSize.put(columnName, dataLength);
                    }

                    if (maxDataSize.get(columnName) == null ||
                            dataLength > maxDataSize.get(columnName)) {
                        maxDataSize.put(columnName, dataLength);
                    }
                }
            });
        }

        // The column length is null for any data column that has no definition in columns.
        RecordSizesList sizes = new RecordSizesList(maxDataSize.size());

        for (Map.Entry<String, Integer> entry : maxDataSize.entrySet()) {
            sizes.add(new RecordSizes(entry.getKey(), columnSizes.get(entry.getKey()), entry.getValue()));
        }

        return sizes;

    }

    /**
     * Skips rows that lack the column or hold null, parses the other values as UTC through the
     * helper, and returns the latest date, or null when no row qualifies.
     */
    public Date findMaxDate(String columnName, SncDateHelper sncDateHelper) {
        Date max = null;

        for (RecordRow row : this) {
            if (row.containsColumn(columnName) && row.getRawValue(columnName) != null) {

                Date value = sncDateHelper.parseObjectToDate(row.getRawValue(columnName), "UTC");
                if (max == null || value.after(max)) {
                    max = value;
                }
            }
        }

        return max;
    }

    /**
     * @param columnName     - name of column to find
     * @param existingValues - Set of values to check for if the values exist or not.
     * @return rows whose column value exists in existingValues and rows whose column value does not
     */
    public ExistingAndNonExistingRecordLists getSeparateExistingAndNonExisting(
            String columnName, Collection<String> existingValues, Set<String> ignoredSysIds) {

        // Both result lists are built through createNew, so they keep the subclass type and each
        // gets its own copy of the columns.
        RecordList recordsToInsert = createNew(getColumns());
        RecordList recordsToUpdate = createNew(getColumns());

        // Rows without the column go into neither list, and a null value is looked up as an empty
        // string; ignoredSysIds must be non-null. With existing {a} and ignored {b}, rows a, b and
        // c give update [a] and insert [c].
        for (RecordRow r : this) {
            if (r.containsColumn(columnName)) {
                String value = r.getValueAsNonNullString(columnName);
                if (ignoredSysIds.contains(value)) {
                    continue;
                }

                if (existingValues.contains(value)) {
                    recordsToUpdate.add(r);
                } else {
                    recordsToInsert.add(r);
                }
            }
        }

        return new ExistingAndNonExistingRecordLists(recordsToUpdate, recordsToInsert);
    }

    /**
     * partitionSize must be positive; the capacity is ceil(size / partitionSize), so 10 rows split
     * by 4 give 3 lists holding 4, 4 and 2 rows.
     */
    public List<RecordList> partition(int partitionSize) {
        List<RecordList> partitions = new ArrayList<>((int) Math.ceil((double) size() / partitionSize));

        for (int i = 0; i < size(); i += partitionSize) {
            int end = Math.min(i + partitionSize, size());
            RecordList partition =
                    createNew(getColumns().getCopy());
            // The missing-columns set is shared by reference, so adding to it through any
            // partition changes the set seen by this list and by every other partition.
            partition.missingColumns = missingColumns;
            // The rows are copied out of the subList view, so each partition's list is independent
            // while the row objects stay shared.
            partition.addAll(this.subList(i, end));
            partitions.add(partition);
        }

        return partitions;
    }

    /**
     * Writes one field per row, empty for a null row, a missing column or a null value, so rows a,
     * (missing) and c give "a,,c"; the capacity guess allows 33 characters per row.
     */
    public String getValuesOfColumnsAsCsv(String columnName) {
        StringBuilder csv = new StringBuilder(size() + size() * 32);

        for (int i = 0; i < size(); i++) {
            if (i != 0) {
                csv.append(",");
            }

            String value = null;
            RecordRow recordRow = get(i);
            if (recordRow != null) {
                value = recordRow.getValueOfColumn(columnName);
            }
            csv.append(value != null ? value : "");
        }

        return csv.toString();
    }

    /**
     * One entry per row, in row order, with null where the column is missing or null.
     */
    public StringList getValuesOfColumnsAsList(String columnName) {
        StringList sysIds = new ArrayListStringStringList(size());

        for (RecordRow recordRow : this) {
            sysIds.add(recordRow.getValueOfColumn(columnName));
        }

        return sysIds;
    }

    /**
     * Null or empty text becomes a null element; any other text goes to Integer.parseInt, which
     * throws NumberFormatException for input such as "1.5".
     */
    public List<Integer> getValuesOfColumnsAsIntList(String columnName) {
        List<Integer> values = new ArrayList<>(size());

        for (RecordRow recordRow : this) {
            String value = recordRow.getValueOfColumn(columnName);
            Integer intValue = null;
            if (value != null && !value.isEmpty()) {
                intValue = Integer.parseInt(value);
            }
            values.add(intValue);
        }

        return values;
    }

    /**
     * Null values are skipped, so the result can be shorter than the list and its indices no
     * longer match the rows.
     */
    public ImmutableList<String> getValuesOfColumnsAsImmutableList(String columnName) {

        ImmutableList.Builder<String> sysIds = ImmutableList.builderWithExpectedSize(size());

        for (RecordRow recordRow : this) {
            String valueOfColumn = recordRow.getValueOfColumn(columnName);
            if (valueOfColumn != null) {
                sysIds.add(valueOfColumn);
            }
        }

        return sysIds.build();
    }

    /**
     * Duplicates collapse into one entry, and the set holds null if any row lacks a value.
     */
    public Set<String> getValuesOfColumnsAsSet(String columnName) {
        Set<String> values = Sets.newHashSetWithExpectedSize(size());

        for (RecordRow recordRow : this) {
            values.add(recordRow.getValueOfColumn(columnName));
        }

        return values;
    }

    /**
     * The consumer receives null for rows that have no value in the column.
     */
    public void withValuesOfColumns(String columnName, Consumer<String> consumer) {
        stream()
                .map(recordRow -> recordRow.getValueOfColumn(columnName))
                .forEach(consumer);
    }

    /**
     * Factory used by partition and getSeparateExistingAndNonExisting; a subclass can override it
     * so those results keep the subclass type.
     */
    protected RecordList createNew(MirrorColumns mirrorColumns) {
        return new RecordList(mirrorColumns);
    }

    /**
     * Optional.of throws if the last element is a null row.
     */
    public Optional<RecordRow> getMaybeLast() {
        if (size() == 0) {
            return Optional.empty();
        }

        return Optional.of(get(size() - 1));
    }

    /**
     * Merges the names into the existing set, creating it on first use; the argument must not be
     * null.
     */
    public void addMissingColumns(Set<String> missingColumns) {
        if (this.missingColumns == null) {
            this.missingColumns = new HashSet<>();
        }

        this.missingColumns.addAll(missingColumns);
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Optional<Set<String>> getMissingColumns() {
        if (missingColumns == null) {
            return Optional.empty();
        }

        return Optional.of(missingColumns);
    }

    /**
     * Returns true for an empty list, since allMatch on an empty stream is true.
     */
    public boolean allValuesAreNull() {
        return stream().allMatch(RecordRow::allValuesAreNull);
    }

}

/*
 * Holds an ordered set of mirror-table column definitions together with per-column conversion
 * metadata and offers lookups, filtering, reordering and copying. Each column lives in one list,
 * and two indexes are rebuilt from that list: column names in list order and a map keyed by
 * original name. The add, set, sort and remove methods all keep those indexes in step.
 * Calendar-conversion and datetime flags are kept in lazily created sets keyed by original name,
 * while CLOB names and JDBC types are immutable values that copies and filtered views share or
 * narrow. Static factories build the fixed column sets for attachment tables and register their
 * timestamp columns.
 */
package com.lordeTia.dto;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.attachments.AttachmentColumns;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.PerSyncDataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.collections.StringList;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.Assert;

public class MirrorColumns implements Iterable<MirrorColumn> {

    /**
     * Source of truth for column order; may hold null entries, which the indexes skip.
     */
    private final ArrayList<MirrorColumn> list;
    /**
     * Index from original name to column, rebuilt from the list; when two columns share an
     * original name, the later one in the list wins but the key keeps its first position.
     */
    private final LinkedHashMap<String, MirrorColumn> originalNameMap;
    /**
     * Names of the non-null columns in list order, kept in step with the list by recomputeItem and
     * recomputeAllItems.
     */
    private final ArrayList<String> columnNameList;

    /**
     * Stays null until the first registration, so the readers check for null before calling
     * contains; entries are the columns' original names.
     */
    private Set<String> calendarConvertedColumns = null; // contains snow names
    /**
     * Created lazily like the calendar set and keyed the same way, by original name.
     */
    private Set<String> datetimeColumns = null;

    /**
     * Immutable, so copies and filtered views can hold the same instance without copying it.
     */
    private ImmutableSet<String> clobColumns = ImmutableSet.of();
    private ImmutableMap<String, JDBCType> jdbcTypes = ImmutableMap.of();

    public MirrorColumns() {
        this(0);
    }

    public MirrorColumns(int initialCapacity) {
        this.list = new ArrayList<>(initialCapacity);
        this.columnNameList = new ArrayList<>(initialCapacity);
        this.originalNameMap = Maps.newLinkedHashMapWithExpectedSize(initialCapacity + 2);
    }

    public static MirrorColumns empty() {
        return new MirrorColumns();
    }

    /**
     * Goes through fromList, so columns that repeat a name are collapsed as addAll does.
     */
    public static MirrorColumns of(MirrorColumn... mirrorColumnsToAdd) {
        return fromList(Arrays.asList(mirrorColumnsToAdd));
    }

    /**
     * Concatenates an existing collection with extra columns and then collapses repeated names.
     * The capacity counts a null varargs array as zero. Metadata sets of the source collection are
     * not carried over.
     */
    public static MirrorColumns of(MirrorColumns mirrorColumnsToAdd, MirrorColumn... additionalMirrorColumnsToAdd) {

        var mirrorColumns = new MirrorColumns(
                mirrorColumnsToAdd.list.size() + (additionalMirrorColumnsToAdd != null ? additionalMirrorColumnsToAdd.length : 0)
        );

        for (var mirrorColumn : mirrorColumnsToAdd) {
            mirrorColumns.add(mirrorColumn);
        }

        if(additionalMirrorColumnsToAdd != null && additionalMirrorColumnsToAdd.length > 0) {
            mirrorColumns.addAll(Arrays.asList(additionalMirrorColumnsToAdd));
        }

        mirrorColumns.removeDuplicates();

        return mirrorColumns;

    }

    public static MirrorColumns fromList(List<MirrorColumn> mirrorColumnsToAdd) {
        return new MirrorColumns(mirrorColumnsToAdd);
    }

    /**
     * Builds one column per entity and marks it as a display-value column only when display values
     * are requested and the entity is a reference column.
     */
    public MirrorColumns(SnowColumnEntityListWrapper columns, ReferenceFieldType referenceFieldType) {
        // The size check must come before the assertion because the delegating constructor call
        // has to be the first statement; without it a null argument would fail with a
        // NullPointerException instead of the assertion message.
        this(columns != null ? columns.size() : 0);

        Assert.notNull(columns, "Columns must not be null");

        for (var col : columns) {
            MirrorColumn mirrorColumn = new MirrorColumn(
                    col.getNameMappingAsString(),
                    col.getName(),
                    col.getType(),
                    col.getLength(),
                    col.isReferenceColumn(),
                    (referenceFieldType == ReferenceFieldType.DISPLAY_VALUES && col.isReferenceColumn()),
                    col.isArrayType(),
                    col.getTypeMappingAsString(),
                    MirrorColumn.AuditColumn.NONE
            );
            add(mirrorColumn);
        }

        // Snow columns that repeat a name collapse to one entry here.
        removeDuplicates();

    }

    /**
     * A List argument selects the Collection overload of addAll, which also collapses repeated
     * names.
     */
    private MirrorColumns(List<MirrorColumn> columns) {
        this(columns.size());
        addAll(columns);
    }

    /**
     * Keeps one column per name, in the position of the first occurrence, holding the last
     * instance seen. Example: [a1, b, a2] becomes [a2, b]. Null entries are keyed by the empty
     * string, so several nulls shrink to one. The indexes are rebuilt only when something was
     * actually dropped.
     */
    private void removeDuplicates() {
        if (list.size() <= 1) {
            return;
        }

        Map<String, MirrorColumn> map = Maps.newLinkedHashMapWithExpectedSize(list.size());
        list.forEach(it -> map.put(it != null ? it.getName() : "", it)); // this also can contain NULL value

        List<MirrorColumn> newList = new ArrayList<>(map.values());

        if (list.size() > newList.size()) {
            list.clear();
            list.addAll(newList);
            recomputeAllItems();
        }
    }

    /**
     * The list itself is copied. The CLOB and JDBC maps are immutable, so the copy holds the same
     * instances. The two flag sets get new HashSets, so registering on the copy leaves this
     * instance unchanged.
     */
    public MirrorColumns getCopy() {

        var mirrorColumnsCopy = new MirrorColumns(list);
        mirrorColumnsCopy.clobColumns = getClobColumns();
        mirrorColumnsCopy.jdbcTypes = getJdbcTypes();

        if (calendarConvertedColumns != null) {
            mirrorColumnsCopy.calendarConvertedColumns = new HashSet<>(calendarConvertedColumns);
        }
        if (datetimeColumns != null) {
            mirrorColumnsCopy.datetimeColumns = new HashSet<>(datetimeColumns);
        }

        return mirrorColumnsCopy;

    }

    /**
     * Null arguments are skipped; the extras are appended without the repeated-name collapse that
     * addAll applies.
     */
    public MirrorColumns getWithNewColumns(MirrorColumn... additionalMirrorColumns) {
        var copy = getCopy();
        if (additionalMirrorColumns != null) {
            Arrays.stream(additionalMirrorColumns)
                    .filter(Objects::nonNull)
                    .forEach(copy::add);
        }
        return copy;
    }

    /**
     * Returns an immutable snapshot of the current list plus the non-null extras; none of the flag
     * or type metadata is carried.
     */
    public MirrorColumnsImmutable getImmutableWithNewColumns(MirrorColumn... additionalMirrorColumns) {

        if (additionalMirrorColumns == null) {
            return new MirrorColumnsImmutable(ImmutableList.copyOf(list));
        }

        var builder = ImmutableList.<MirrorColumn>builderWithExpectedSize(list.size() +  additionalMirrorColumns.length);

        builder.addAll(list);
        Arrays.stream(additionalMirrorColumns)
              .filter(Objects::nonNull)
              .forEach(builder::add);

        return new MirrorColumnsImmutable(builder.build()) ;

    }

    /**
     * Exact, case-sensitive match on the mirror name; returns the first match or null.
     */
    public MirrorColumn getColumn(String columnName) {
        for (MirrorColumn column : this) {
            if (column.getName().equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    public MirrorColumn getColumnByOriginalName(String originalName) {
        for (MirrorColumn column : this) {
            if (column.getOriginalName() != null && column.getOriginalName().equals(originalName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Null-safe on the argument, so a null name returns null without comparing anything.
     */
    public MirrorColumn findColumnByOriginalName(String originalName) {
        for (MirrorColumn column : this) {
            if (originalName != null && originalName.equals(column.getOriginalName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns the live index, not a copy, so changes made through it alter this instance's
     * lookups.
     */
    public Map<String, MirrorColumn> asOriginalNameMap() {
        return originalNameMap;
    }

    public MirrorColumn getColumnCaseIgnoring(String columnName) {
        for (MirrorColumn column : this) {
            if (columnName != null && column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Splits on the "dv_" name prefix. This method and getDisplayValueColumns return bare
     * collections without the calendar, datetime, CLOB or JDBC metadata, unlike find.
     */
    public MirrorColumns getNonDisplayValueColumns() {
        MirrorColumns nonDisplayValueColumns = new MirrorColumns();
        for (MirrorColumn column : this) {
            if (!column.getName().startsWith("dv_")) {
                nonDisplayValueColumns.add(column);
            }
        }
        return nonDisplayValueColumns;
    }

    public MirrorColumns getDisplayValueColumns() {
        MirrorColumns dvColumns = new MirrorColumns();
        for (MirrorColumn column : this) {
            if (column.getName().startsWith("dv_")) {
                dvColumns.add(column);
            }
        }
        return dvColumns;
    }

    /**
     * Sorts in place and returns this; commons-lang compare puts a null name before any non-null
     * name. The indexes are rebuilt so they follow the new order.
     */
    public MirrorColumns sortByName() {
        list.sort((column1, column2) -> ObjectUtils.compare(column1.getName(), column2.getName()));
        recomputeAllItems();
        return this;
    }

    /**
     * Replaces the columns but keeps all flag sets and type maps as they are.
     */
    public void setColumns(List<MirrorColumn> columns) {
        list.clear();
        list.addAll(columns);
        recomputeAllItems();
    }

    public List<MirrorColumn> asList() {
        return new ArrayList<>(list);
    }

    /**
     * Records the original name, which is the key shouldBeConverted and find look up.
     */
    private void registerCalendarConvertedColumn(MirrorColumn column) {
        if (calendarConvertedColumns == null) {
            calendarConvertedColumns = new HashSet<>();
        }
        calendarConvertedColumns.add(column.getOriginalName());
    }

    public void addCalendarConvertedColumns(List<MirrorColumn> columns) {
        for (var column : columns) {
            registerCalendarConvertedColumn(column);
        }
    }

    /**
     * Expects an original name; returns false while nothing has been registered.
     */
    public boolean shouldBeConverted(String columnName) {
        return calendarConvertedColumns != null && calendarConvertedColumns.contains(columnName);
    }

    private void registerDatetimeColumn(MirrorColumn column) {
        if (datetimeColumns == null) {
            datetimeColumns = new HashSet<>();
        }
        datetimeColumns.add(column.getOriginalName());
    }

    public boolean isDatetime(String originalName) {
        return datetimeColumns != null && datetimeColumns.contains(originalName);
    }

    @Deprecated
    public MirrorColumns getReferenceColumns() {
        MirrorColumns referenceColumns = new MirrorColumns();
        for (var column : this) {
            if (column.isReferenceColumn()) {
                referenceColumns.add(column);
            }
        }
        return referenceColumns;
    }

    /**
     * Both timestamp columns are flagged as datetime and as calendar-converted, so readers of this
     * set treat them like synced timestamp columns.
     */
    public static MirrorColumns getAttachmentDefinitionColumns() {

        var dateTimeSysUpdatedOnMirrorColumn = MirrorColumn.createDateTimeMirrorColumn("sys_updated_on");
        var dateTimeSysCreatedOnMirrorColumn = MirrorColumn.createDateTimeMirrorColumn("sys_created_on");

        var mirrorColumns = MirrorColumns.of(
                MirrorColumn.getIdColumnDefinition(),
                AttachmentColumns.getTableSysIdColumn(),
                new MirrorColumn("object_name", "object_name", "String", 255),
                new MirrorColumn("file_name", "file_name", "String", 255),
                AttachmentColumns.getCompressedMirrorColumn(),
                dateTimeSysUpdatedOnMirrorColumn,
                dateTimeSysCreatedOnMirrorColumn
        );

        mirrorColumns.registerDatetimeColumn(dateTimeSysUpdatedOnMirrorColumn);
        mirrorColumns.registerDatetimeColumn(dateTimeSysCreatedOnMirrorColumn);

        mirrorColumns.registerCalendarConvertedColumn(dateTimeSysUpdatedOnMirrorColumn);
        mirrorColumns.registerCalendarConvertedColumn(dateTimeSysCreatedOnMirrorColumn);

        return mirrorColumns;

    }

    public static MirrorColumns getAttachmentAndMirrorTableSysIdColumns() {
        return MirrorColumns.of(
                MirrorColumn.getIdColumnDefinition(),
                AttachmentColumns.getTableSysIdColumn(),
                AttachmentColumns.getCompressedMirrorColumn()
        );
    }

    /**
     * Extends the attachment/sys_id set with file name, size and timestamps; of collapses any name
     * repeated between the two parts.
     */
    public static MirrorColumns getSysAttachmentRequestColumns() {

        var sysUpdatedOnMirrorColumn = MirrorColumn.createDateTimeMirrorColumn("sys_updated_on");
        var sysCreatedOnMirrorColumn = MirrorColumn.createDateTimeMirrorColumn("sys_created_on");

        var mirrorColumns = MirrorColumns.of(
                getAttachmentAndMirrorTableSysIdColumns(),
                new MirrorColumn("file_name", "file_name", "String", 255),
                AttachmentColumns.getSizeBytesColumn(),
                sysUpdatedOnMirrorColumn,
                sysCreatedOnMirrorColumn
        );

        mirrorColumns.registerDatetimeColumn(sysUpdatedOnMirrorColumn);
        mirrorColumns.registerDatetimeColumn(sysCreatedOnMirrorColumn);

        mirrorColumns.registerCalendarConvertedColumn(sysUpdatedOnMirrorColumn);
        mirrorColumns.registerCalendarConvertedColumn(sysCreatedOnMirrorColumn);

        return mirrorColumns;

    }

    /**
     * Appends without collapsing repeated names and flags the column in both the datetime and the
     * calendar sets.
     */
    public void addDatetimeCalendarConvertedColumn(MirrorColumn mirrorColumn) {

        add(mirrorColumn);
        registerDatetimeColumn(mirrorColumn);
        registerCalendarConvertedColumn(mirrorColumn);

    }

    @Deprecated
    public void addByName(Collection<String> columns) {
        for (var string : columns) {
            add(new MirrorColumn(string));
        }
    }

    /**
     * The result keeps this collection's order, not the order of the requested names, and carries
     * no metadata.
     */
    public MirrorColumns getColumnsByNameCaseIgnoring(Collection<String> names) {
        var filteredColumns = new MirrorColumns(list.size());
        for (var column : this) {
            if (CollectionUtils.containsIgnoringCase(names, column.getName())) {
                filteredColumns.add(column);
            }
        }
        return filteredColumns;
    }

    public List<MirrorColumn> getColumnsByNameCaseIgnoringAsList(Collection<String> names) {
        var filteredColumns = new ArrayList<MirrorColumn>(names.size());
        for (var column : this) {
            if (CollectionUtils.containsIgnoringCase(names, column.getName())) {
                filteredColumns.add(column);
            }
        }
        return filteredColumns;
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(columnNameList);
    }

    /**
     * Built from the index keys, so original names shared by several columns appear once.
     */
    public StringList getOriginalNames() {
        return new ArrayListStringStringList(originalNameMap.keySet());
    }

    /**
     * Asks the converter for each column's mirror type and records the calendar and datetime flags
     * it reports. Iterating over a copy keeps the loop independent of this instance. Flags are
     * only added here, never cleared.
     */
    public void prepareCalendarConvertedColumns(PerSyncDataTypeConverter converter, SynchronizationEntity sync) {
        for (var column : getCopy()) {
            SnowDataType snowDataType = new SnowDataType(column.getSnowType(), column.getLength(), column.isArray());
            MirrorDataType mirrorDataType = converter.convert(snowDataType, column.getName(), column.getMapping(), sync);
            if (mirrorDataType.getUseCalendar()) {
                registerCalendarConvertedColumn(column);
            }
            if (mirrorDataType.getIsDatetime()) {
                registerDatetimeColumn(column);
            }
        }

    }

    public ImmutableSet<String> getClobColumns() {
        return clobColumns;
    }

    public void setClobColumns(ImmutableSet<String> clobColumns) {
        this.clobColumns = clobColumns;
    }

    public ImmutableMap<String, JDBCType> getJdbcTypes() {
        return jdbcTypes;
    }

    public void setJdbcTypes(ImmutableMap<String, JDBCType> jdbcTypes) {
        this.jdbcTypes = jdbcTypes;
    }

    /**
     * Map lookup by original name, unlike the linear scans above; null when absent.
     */
    public String getNameByOriginalName(String originalName) {
        var mirrorColumn = originalNameMap.get(originalName);
        return mirrorColumn != null ? mirrorColumn.getName() : null;
    }

    public boolean containsByOriginalName(String originalName) {
        return originalNameMap.containsKey(originalName);
    }

    /**
     * Returns the matching columns together with only their share of the metadata. Example: with
     * clob {a, b} and a filter keeping columns a and c, the result has clob {a}. Flag sets in the
     * result stay null when no kept column was flagged.
     */
    public MirrorColumns find(Function<MirrorColumn, Boolean> filter) {
        var mirrorColumns = new MirrorColumns(list.size());
        var clobBuilder = ImmutableSet.<String>builderWithExpectedSize(clobColumns.size());
        var jdbcTypeBuilder = ImmutableMap.<String, JDBCType>builderWithExpectedSize(jdbcTypes.size());

        for (var col : this) {
            if (filter.apply(col)) {
                mirrorColumns.add(col);
                if (calendarConvertedColumns != null && calendarConvertedColumns.contains(col.getOriginalName())) {
                    mirrorColumns.registerCalendarConvertedColumn(col);
                }
                if (clobColumns.contains(col.getOriginalName())) {
                    clobBuilder.add(col.getOriginalName());
                }
                if (jdbcTypes.containsKey(col.getOriginalName())) {
                    jdbcTypeBuilder.put(col.getOriginalName(), jdbcTypes.get(col.getOriginalName()));
                }
                if (datetimeColumns != null && datetimeColumns.contains(col.getOriginalName())) {
                    mirrorColumns.registerDatetimeColumn(col);
                }
            }
        }

        mirrorColumns.setClobColumns(clobBuilder.build());
        mirrorColumns.setJdbcTypes(jdbcTypeBuilder.build());

        return mirrorColumns;

    }

    /**
     * Starts from a same-size copy of the list and overwrites it slot by slot: first the columns
     * not in columnsToMove, then those that are, each group in original order. Example: [a, b, c]
     * with [b] gives [a, c, b]. Membership uses MirrorColumn equality, and this instance is not
     * changed.
     */
    public MirrorColumns moveColumnsToTheEnd(MirrorColumns columnsToMove) {

        var mirrorColumns = getCopy();
        mirrorColumns.setColumns(asList());

        int i = 0;

        for (var mirrorColumn : this) {
            if (!columnsToMove.list.contains(mirrorColumn)) {
                mirrorColumns.list.set(i, mirrorColumn);
                i++;
            }
        }

        for (var mirrorColumn : this) {
            if (columnsToMove.list.contains(mirrorColumn)) {
                mirrorColumns.list.set(i, mirrorColumn);
                i++;
            }
        }

        mirrorColumns.recomputeAllItems();

        return mirrorColumns;

    }

    /**
     * Mirror of moveColumnsToTheEnd with the groups swapped: [a, b, c] with [c] gives [c, a, b].
     */
    public MirrorColumns moveColumnsToTheBeginning(MirrorColumns columnsToMove) {

        var mirrorColumns = getCopy();
        mirrorColumns.setColumns(asList());

        int i = 0;

        for (var mirrorColumn : this) {
            if (columnsToMove.list.contains(mirrorColumn)) {
                mirrorColumns.list.set(i, mirrorColumn);
                i++;
            }
        }

        for (var mirrorColumn : this) {
            if (!columnsToMove.list.contains(mirrorColumn)) {
                mirrorColumns.list.set(i, mirrorColumn);
                i++;
            }
        }

        mirrorColumns.recomputeAllItems();

        return mirrorColumns;

    }

    public MirrorColumn findAuditColumn(MirrorColumn.AuditColumn auditColumn) {
        for (var mirrorColumn : this) {
            if (Objects.equals(auditColumn, mirrorColumn.getAuditColumn())) {
                return mirrorColumn;
            }
        }
        return null;
    }

    @Override
    public Iterator<MirrorColumn> iterator() {
        return list.iterator();
    }

    public Stream<MirrorColumn> stream() {
        return list.stream();
    }

    /**
     * Appends without collapsing repeated names; a null column is stored but left out of both
     * indexes.
     */
    public boolean add(MirrorColumn mirrorColumn) {
        boolean add = list.add(mirrorColumn);
        recomputeItem(mirrorColumn);
        return add;
    }

    /**
     * Indexes each column as it is appended, then collapses repeated names across the whole list.
     */
    public void addAll(Iterable<MirrorColumn> mirrorColumns) {
        for (MirrorColumn mirrorColumn : mirrorColumns) {
            list.add(mirrorColumn);
            recomputeItem(mirrorColumn);
        }
        removeDuplicates();
    }

    public void addAll(Collection<MirrorColumn> mirrorColumns) {
        list.addAll(mirrorColumns);
        for (MirrorColumn mirrorColumn : mirrorColumns) {
            recomputeItem(mirrorColumn);
        }
        removeDuplicates();
    }

    /**
     * Needed after any reorder or removal, because recomputeItem only appends to the indexes.
     */
    private void recomputeAllItems() {
        this.columnNameList.clear();
        this.originalNameMap.clear();
        for (var mirrorColumn : this.list) {
            recomputeItem(mirrorColumn);
        }
    }

    /**
     * Skips nulls; a later column with the same original name replaces the earlier map value.
     */
    private void recomputeItem(MirrorColumn mirrorColumn) {
        if (mirrorColumn == null) {
            return;
        }
        this.columnNameList.add(mirrorColumn.getName());
        this.originalNameMap.put(mirrorColumn.getOriginalName(), mirrorColumn);
    }

    /**
     * Removes by name, so any column sharing a name with a matching column is removed as well.
     * Returns this for chaining.
     */
    public MirrorColumns removeIf(Predicate<MirrorColumn> filter) {
        removeByName(
                list.stream()
                        .filter(filter)
                        .map(MirrorColumn::getName)
                        .toList()
        );
        return this;
    }

    /**
     * Null or empty input leaves everything untouched; the indexes are rebuilt only when the size
     * changed.
     */
    public void removeByName(List<String> names) {
        if (names == null || names.isEmpty()) {
            return;
        }

        int sizeBeforeRemove = list.size();

        for(var n : names) {
            list.removeIf(it -> Objects.equals(it.getName(), n));
        }

        if (list.size() != sizeBeforeRemove) {
            recomputeAllItems();
        }

    }

    public int size() {
        return this.list.size();
    }

    public MirrorColumn get(int i) {
        return this.list.get(i);
    }

    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    /**
     * A bad index fails in list.get; a null slot raises IllegalStateException. The replacement
     * keeps the position and is re-registered in the original-name map, while columnNameList is
     * left as it is.
     */
    public void changeDataType(int i, SnowDataType snowDataType) {
        Assert.notNull(snowDataType, "Snow data type must not be null");

        MirrorColumn oldMirrorColumn = list.get(i);
        if (oldMirrorColumn == null) {
            throw new IllegalStateException("There is no column at position " + i + " to change the data type of.");
        }

        MirrorColumn newMirrorColumn = oldMirrorColumn.copyAndChangeDefinition(snowDataType);
        list.set(i, newMirrorColumn);
        originalNameMap.put(newMirrorColumn.getOriginalName(), newMirrorColumn);
    }

    /**
     * Collects columns and calendar flags and applies them in build, where repeated names collapse
     * before the flags are registered by original name.
     */
    public static class Builder {
        final List<MirrorColumn> mirrorColumns = new LinkedList<>();
        List<MirrorColumn> calendarConvertedColumns;

        /**
         * Reads the other collection's backing list, so nulls and order come over as they are,
         * without its metadata.
         */
        public void addMirrorColumns(MirrorColumns mirrorColumns) {
            this.mirrorColumns.addAll(mirrorColumns.list);
        }

        public Builder add(MirrorColumn mirrorColumn) {
            mirrorColumns.add(mirrorColumn);
            return this;
        }

        public MirrorColumns build() {
            MirrorColumns mirrorColumns = MirrorColumns.fromList(this.mirrorColumns);
            if (calendarConvertedColumns != null) {
                mirrorColumns.addCalendarConvertedColumns(calendarConvertedColumns);
            }
            return mirrorColumns;
        }

        public void addCalendarConvertedColumn(MirrorColumn column) {
            if (calendarConvertedColumns == null) {
                calendarConvertedColumns = new LinkedList<>();
            }
            calendarConvertedColumns.add(column);
        }
    }

    /**
     * Hands over the backing list itself rather than an ImmutableList copy as
     * getImmutableWithNewColumns does.
     */
    public MirrorColumnsImmutable toImmutable() {
        return new MirrorColumnsImmutable(list);
    }

    /**
     * Calls the consumer with this instance only when at least one column, including a null entry,
     * is present.
     */
    public void ifNotEmpty(Consumer<MirrorColumns> consumer) {
        if (!isEmpty()) {
            consumer.accept(this);
        }
    }
}

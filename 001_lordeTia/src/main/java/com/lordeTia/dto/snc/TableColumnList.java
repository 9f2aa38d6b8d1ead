/*
 * Holds the columns of a table and answers lookups by sys_id or column name. It also projects the
 * columns into name lists, sets, identifier sets, entity lists and DTO lists, and rewrites names
 * and identifiers in place. Every lookup scans the list in order and returns the first match, so
 * when names or sys_ids repeat, the earlier column wins. prefixTableColumns and
 * addColumnIdentifiers change the contained TableColumn objects themselves, so any other holder of
 * the same instances sees the change; deepCopy and getColumnsWithDisplayValue build lists of
 * TableColumn.deepCopy results instead.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Maps;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * With a WRAPPER_OBJECT type id named "result", Jackson writes and reads the list nested under a
 * single "result" key.
 */
@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class TableColumnList extends ArrayList<TableColumn> {

    /**
     * Used only by prefixTableColumns.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public TableColumnList() {
    }

    public TableColumnList(final int initialSize) {
        super(initialSize);
    }

    public TableColumnList(final Collection<? extends TableColumn> columns) {
        super(columns);
    }

    /**
     * Single-argument calls resolve here rather than to the varargs overload, giving a list of
     * exactly one element, which may be null.
     */
    public static TableColumnList of(final TableColumn tableColumn) {
        TableColumnList tableColumns = new TableColumnList(1);
        tableColumns.add(tableColumn);
        return tableColumns;
    }

    /**
     * A null array yields an empty list; the initial capacity of 1 grows as addAll needs.
     */
    public static TableColumnList of(final TableColumn... tableColumns) {
        TableColumnList tableColumnList = new TableColumnList(1);
        if (tableColumns != null) {
            tableColumnList.addAll(Arrays.asList(tableColumns));
        }
        return tableColumnList;
    }

    /**
     * Equality is null-safe, so a null sysId matches the first column whose sys_id is null; null
     * means no column matched.
     */
    public TableColumn findBySysId(final String sysId) {
        for (TableColumn tableColumn : this) {
            if (ObjectUtils.nullSafeEquals(tableColumn.getSysId(), sysId)) {
                return tableColumn;
            }
        }
        return null;
    }

    /**
     * The result follows the order of sysIds, skips ids without a match and repeats a column once
     * for each repeated id; each id costs a full scan of this list.
     */
    public TableColumnList findBySysIds(final StringList sysIds) {
        TableColumnList result = new TableColumnList();
        for (String sysId : sysIds) {
            TableColumn column = findBySysId(sysId);
            if (column != null) {
                result.add(column);
            }
        }
        return result;
    }

    /**
     * Null-safe like findByName, so a null name is found when some column has a null name.
     */
    public boolean containsColumn(final String columnName) {
        for (TableColumn column : this) {
            if (ObjectUtils.nullSafeEquals(columnName, column.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    public TableColumn findByName(final String columnName) {
        for (TableColumn column : this) {
            if (ObjectUtils.nullSafeEquals(column.getColumnName(), columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Assert.notNull throws IllegalArgumentException only for a null array; an empty array returns
     * an empty list. Order follows the requested names and unknown names are dropped: asking for
     * ("a", "x", "b") over columns a and b gives [a, b].
     */
    public TableColumnList getColumns(final String... columnNames) {
        Assert.notNull(columnNames, "At least one column name must be provided.");
        TableColumnList columns = new TableColumnList(columnNames.length);
        for (String columnName : columnNames) {
            final TableColumn column = findByName(columnName);
            if (column != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    public TableColumnList getColumns(final List<String> columnNames) {
        // A null list fails on toArray before the assert in the array overload is reached.
        return getColumns(columnNames.toArray(new String[0]));
    }

    /**
     * Keeps list order, duplicates and null names, unlike getColumnNamesAsSet, which drops nulls
     * and repeats.
     */
    public StringList getColumnNames() {
        StringList columnNames = new ArrayListStringStringList(size());
        for (TableColumn column : this) {
            columnNames.add(column.getColumnName());
        }
        return columnNames;
    }

    public Set<String> getColumnNamesAsSet() {
        return stream()
                .map(TableColumn::getColumnName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public StringList getSysIds() {
        StringList sysIds = new ArrayListStringStringList(size());
        for (TableColumn tableColumn : this) {
            sysIds.add(tableColumn.getSysId());
        }
        return sysIds;
    }

    /**
     * Adds every column's current identifier, which addColumnIdentifiers may have replaced.
     */
    public ColumnIdentifierSet getColumnsIdentifiers() {
        ColumnIdentifierSet columnIdentifiers = new ColumnIdentifierSet();
        for (TableColumn column : this) {
            columnIdentifiers.add(column.getColumnIdentifier());
        }
        return columnIdentifiers;
    }

    /**
     * Membership uses List.contains, so each column costs a scan of names; matches are added in
     * this list's order.
     */
    public ColumnIdentifierSet getColumnsIdentifiersByColumnNames(final List<String> names) {
        ColumnIdentifierSet columnIdentifiers = new ColumnIdentifierSet();
        for (TableColumn column : this) {
            if (names.contains(column.getColumnName())) {
                columnIdentifiers.add(column.getColumnIdentifier());
            }
        }
        return columnIdentifiers;
    }

    /**
     * The reference-column flag comes from hasDisplayValue, not from the reference field.
     */
    public SnowColumnEntityList toSnowColumnEntities() {
        SnowColumnEntityList columnEntities = new SnowColumnEntityList();
        for (TableColumn column : this) {
            SnowColumnEntity columnEntity = new SnowColumnEntity();
            columnEntity.setType(column.getInternalType());
            columnEntity.setLength(column.getMaxLength());
            columnEntity.setName(column.getColumnName());
            columnEntity.setSysId(column.getSysId());
            columnEntity.setArrayType(column.isArray());
            columnEntity.setIsReferenceColumn(column.hasDisplayValue());
            columnEntities.add(columnEntity);
        }
        return columnEntities;
    }

    public ColumnList toColumnList() {
        ColumnList columnList = new ColumnList();
        for (TableColumn column : this) {
            // Null entries are skipped so that toColumnDto is only called on real columns.
            if (column == null) {
                continue;
            }
            columnList.add(column.toColumnDto());
        }
        return columnList;
    }

    /**
     * Prepends the given prefix to the name of every column in this list. Does nothing when the prefix is null.
     */
    public void prefixTableColumns(final String prefix) {
        // Logged before the null check, so a null prefix is still recorded.
        logger.debug("Prefixing columns. Prefix={}", prefix);
        if (prefix != null) {
            for (TableColumn column : this) {
                // Plain concatenation: prefix "u_" on "name" gives "u_name", and a null column
                // name gives "u_null".
                String prefixedName = prefix + column.getColumnName();
                if (logger.isDebugEnabled()) {
                    logger.debug("{} -> {}", column.getColumnName(), prefixedName);
                }
                // Calling the method twice prefixes twice, giving "u_u_name".
                column.setColumnName(prefixedName);
            }
        }
    }

    /**
     * Builds a fresh ColumnIdentifier from each column's sys_id and the prefix; a null prefix
     * leaves existing identifiers untouched.
     */
    public void addColumnIdentifiers(final String prefix) {
        if (prefix != null) {
            for (TableColumn column : this) {
                column.setColumnIdentifier(new ColumnIdentifier(column.getSysId(), prefix));
            }
        }
    }

    /**
     * Maps a column name to the table its values come from. Branch order decides the table: a
     * non-blank reference wins over a choice display value, which wins over the domain_id and
     * document_id types (compared ignoring case). A key missing from snowWSObjectsNames stores
     * null, document_id stores an empty string, and unmatched columns are left out. A later column
     * with the same name overwrites an earlier one.
     */
    public Map<String, String> getReferencedColumnsSourceTables(final Map<String, String> snowWSObjectsNames) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(size());

        for (TableColumn column : this) {
            if (StringUtilsExtension.hasText(column.getReference())) {
                map.put(column.getColumnName(), column.getReference());
            } else if (column.hasChoiceDisplayValue()) {
                map.put(column.getColumnName(), snowWSObjectsNames.get("choice"));
            } else if ("domain_id".equalsIgnoreCase(column.getInternalType())) {
                map.put(column.getColumnName(), snowWSObjectsNames.get("userGroup"));
            } else if ("document_id".equalsIgnoreCase(column.getInternalType())) {
                map.put(column.getColumnName(), "");
            }
        }
        return map;
    }

    /**
     * Returns the first column flagged isDisplayValue, or null when none is.
     */
    public TableColumn getDisplayValueColumn() {
        TableColumn displayValueColumn = null;
        for (TableColumn column : this) {
            if (column.isDisplayValue()) {
                displayValueColumn = column;
                break;
            }
        }
        return displayValueColumn;
    }

    /**
     * Capacity is preset to the current size, since every column is copied.
     */
    public TableColumnList deepCopy() {
        TableColumnList list = new TableColumnList(size());
        for (TableColumn column : this) {
            list.add(column.deepCopy());
        }
        return list;
    }

    /**
     * Returns deep copies, whereas the find methods hand back the same instances that this list
     * holds.
     */
    public TableColumnList getColumnsWithDisplayValue() {
        TableColumnList list = new TableColumnList();
        for (TableColumn column : this) {
            if (column.hasDisplayValue()) {
                list.add(column.deepCopy());
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // An empty list prints "No columns."; otherwise each column's toString is followed by a
        // newline.
        if (size() == 0) {
            return "No columns.";
        }
        StringBuilder sb = new StringBuilder();
        for (TableColumn tableColumn : this) {
            sb.append(tableColumn).append("\n");
        }
        return sb.toString();
    }
}

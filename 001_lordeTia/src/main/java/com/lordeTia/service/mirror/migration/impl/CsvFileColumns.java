/*
 * Builds the column layout used for CSV output: which columns are written and in which order, a
 * lookup from original names to columns, and CSV-escaped names for the header. Each reference
 * column is followed directly by its display-value column, found under "dv_" plus its original
 * name, so columnNames matches the order in which values and header names are written.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.migration.FileWriter;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CsvFileColumns {
  /**
   * The escape character is the quote itself, so escaping doubles every quote: a"b becomes a""b.
   */
  public static final char QUOTE = '"';
  public static final char ESCAPE_CHAR = QUOTE;
  public static final String CONCATENATED_ESCAPE_CHAR_AND_QUOTE = ESCAPE_CHAR + "" + QUOTE;
  private static final Pattern QUOTE_REPLACE_ALL_PATTERN = Pattern.compile(ESCAPE_CHAR + "");
  private final MirrorColumnsImmutable columns;
  private final MirrorColumnsImmutable nonDvColumns;
  private final ImmutableList<String> columnNames;
  private final Map<String, MirrorColumn> columnByOriginalName;
  private final Map<String, String> escapedNames;

  public CsvFileColumns(MirrorColumnsImmutable mirrorColumns, FileWriter.ColumnOrder columnOrder, AuditColumnsConfig auditColumnsConfig) {
    // filter non dv columns; with SORTED order they are sorted by name and the audit columns go last
    columns = mirrorColumns;
    if (columnOrder == FileWriter.ColumnOrder.SORTED) {
      List<String> trailingColumns = List.of(
        auditColumnsConfig.getCreatedOnColumnName(),
        auditColumnsConfig.getUpdatedOnColumnName(),
        auditColumnsConfig.getDeletedOnColumnName());
      nonDvColumns = mirrorColumns.getNonDisplayValueColumnsSortedByName(trailingColumns);
    } else {
      nonDvColumns = mirrorColumns.getNonDisplayValueColumns();
    }
    // Both maps cover all columns, including display-value ones, since those are looked up by
    // original name and need header names.
    columnByOriginalName = Maps.newHashMapWithExpectedSize(mirrorColumns.size());
    escapedNames = Maps.newHashMapWithExpectedSize(mirrorColumns.size());
    for (MirrorColumn mirrorColumn : mirrorColumns) {
      // With duplicate original names, the later column replaces the earlier one in the lookup.
      columnByOriginalName.put(mirrorColumn.getOriginalName(), mirrorColumn);
      escapedNames.put(mirrorColumn.getName(), escape(mirrorColumn.getName()));
    }
    ImmutableList.Builder<String> columnNamesBuilder = ImmutableList.builderWithExpectedSize(nonDvColumns.size());
    for (MirrorColumn nonDvColumn : nonDvColumns) {
      columnNamesBuilder.add(nonDvColumn.getName());
      if (nonDvColumn.isReferenceColumn()) {
        // A reference column without a matching display-value column contributes only its own
        // name.
        MirrorColumn dvColumn = columnByOriginalName.get("dv_" + nonDvColumn.getOriginalName());
        if (dvColumn != null) {
          columnNamesBuilder.add(dvColumn.getName());
        }
      }
    }
    columnNames = columnNamesBuilder.build();
  }

  String escape(String toEscape) {
    String escaped = toEscape;
    // Null passes through unchanged, so callers get null back rather than an empty string.
    if (toEscape != null) {
      escaped = QUOTE_REPLACE_ALL_PATTERN.matcher(toEscape).replaceAll(CONCATENATED_ESCAPE_CHAR_AND_QUOTE);
    }
    return escaped;
  }

  public ImmutableList<String> getColumnNames() {
    return columnNames;
  }

  public Map<String, MirrorColumn> getColumnByOriginalName() {
    return columnByOriginalName;
  }

  public MirrorColumnsImmutable getColumns() {
    return columns;
  }

  public MirrorColumnsImmutable getNonDvColumns() {
    return nonDvColumns;
  }

  public Map<String, String> getEscapedNames() {
    return escapedNames;
  }
}

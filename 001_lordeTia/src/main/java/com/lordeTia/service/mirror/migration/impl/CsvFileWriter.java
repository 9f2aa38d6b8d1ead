/*
 * Streams records into a UTF-8 CSV file whose first line is a header of quoted, escaped column
 * names in the layout computed by CsvFileColumns. The constructor builds that layout, opens the
 * stream and writes the header; writeRows then appends one line per non-delete row, and close ends
 * the stream, after which init can open a fresh stream and rewrite the header. Quoting of null and
 * numeric values is set by two flags, and boolean values can be rewritten by a convertor. The open
 * flag and the writer are shared state, guarded by synchronized methods.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.logger.impl.ColumnsLogger;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.MigrationAction;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.springframework.util.Assert;

public class CsvFileWriter implements FileWriter {
  public static final char NEW_LINE = '\n';
  public static final char SEPARATOR = ',';
  public static final char QUOTE = '"';
  private OutputStreamWriter writer;
  private final OutputStreamInitializer outputStreamInitializer;
  private boolean writerOpened;
  private final File file;
  private final Optional<ValueConvertor> valueConvertor;
  private final CsvFileColumns csvFileColumns;
  private final boolean quoteNullValues;
  private final boolean quoteNumberValues;

  public CsvFileWriter(
    OutputStreamInitializer outputStreamInitializer, MirrorColumnsImmutable mirrorColumns, AuditColumnsConfig auditColumnsConfig,
    ColumnsLogger columnsLogger) {
    // Defaults: boolean conversion on, nulls and numbers quoted, columns sorted with audit columns
    // last.
    this(
      outputStreamInitializer,
      mirrorColumns,
      ValueConversion.ON,
      true,
      true,
      ColumnOrder.SORTED,
      auditColumnsConfig,
      columnsLogger);
  }

  public CsvFileWriter(
    OutputStreamInitializer outputStreamInitializer,
    MirrorColumnsImmutable mirrorColumns,
    ValueConversion valueConversion,
    boolean quoteNullValues,
    boolean quoteNumberValues,
    ColumnOrder columnOrder,
    AuditColumnsConfig auditColumnsConfig,
    ColumnsLogger columnsLogger) {
    // Only one flag combination is rejected: unquoted numbers with quoted nulls.
    if (!quoteNumberValues) {
      Assert.isTrue(!quoteNullValues, "When not quoting number values we should not quote null values either.");
    }
    this.file = outputStreamInitializer.getFile();
    this.outputStreamInitializer = outputStreamInitializer;
    csvFileColumns = new CsvFileColumns(mirrorColumns, columnOrder, auditColumnsConfig);
    this.quoteNullValues = quoteNullValues;
    this.quoteNumberValues = quoteNumberValues;
    if (valueConversion == ValueConversion.OFF) {
      valueConvertor = Optional.empty();
    } else {
      valueConvertor = Optional.of(new BooleanValueConvertor());
    }

    // The writer is already open with the header written when construction finishes; the columns
    // logger receives the header through a method reference.
    init();
    columnsLogger.logCsvFileColumns(csvFileColumns);
    columnsLogger.logCsvFileHeader(this::prepareHeader);
  }

  @Override
  public synchronized void init() {
    // init refuses to run while open; after close it may run again, creating a new stream and
    // writing the header again.
    Assert.state(!writerOpened, () -> "Intermediary file is already opened: " + file.getAbsolutePath());
    try {
      writer = new OutputStreamWriter(outputStreamInitializer.create(), StandardCharsets.UTF_8);
      writerOpened = true;
      writeHeader();
    } catch (Exception e) {
      // If the stream was created but writing the header failed, the writer is closed and any
      // close failure is kept as a suppressed exception; if create itself failed, nothing is open
      // and nothing is closed.
      if (writerOpened) {
        try {
          writer.close();
        } catch (IOException closeException) {
          e.addSuppressed(closeException);
        }
        writerOpened = false;
      }
      throw new LordeTiaException("Failed to initialize a file: " + outputStreamInitializer.getFile().toPath(), e);
    }
  }

  @Override
  public File getFile() {
    return file;
  }

  private void writeRow(String sncTableName, RecordRow row, MigrationAction action) {
    // Delete actions write nothing, so deletions never reach the file.
    if (action == MigrationAction.DELETE) {
      return;
    }
    try {
      // Each row starts with a newline rather than ending with one, which separates it from the
      // header and leaves no trailing newline in the file.
      writer.write(NEW_LINE);
      int columnIdx = 0;
      for (MirrorColumn column : csvFileColumns.getNonDvColumns()) {
        // write separator
        if (columnIdx > 0) {
          writer.write(SEPARATOR);
        }
        // write value column
        writeColumn(getValueToWrite(row, column));
        // write dv column
        writeDisplayValueColumn(row, column);
        columnIdx++;
      }
    } catch (IOException e) {
      throw new LordeTiaException(e);
    }
  }

  @Override
  public synchronized void writeRows(String sncTableName, List<RecordRow> rows, MigrationAction action) {
    assertOpened();
    rows.forEach(row -> writeRow(sncTableName, row, action));
  }

  private void writeColumn(Object value) throws IOException {
    boolean quote;
    // Numbers follow quoteNumberValues, null follows quoteNullValues, and any other value is
    // always quoted; with both flags false, null gives an empty field, 5 gives 5 and x gives "x".
    if (value instanceof Number) {
      quote = quoteNumberValues;
    } else {
      quote = !(value instanceof Number) && (quoteNullValues || value != null);
    }
    if (quote) {
      writer.write(QUOTE);
    }
    if (value != null) {
      // Values are written via toString with embedded quotes doubled.
      writer.write(csvFileColumns.escape(value.toString()));
    }
    if (quote) {
      writer.write(QUOTE);
    }
  }

  private void writeDisplayValueColumn(RecordRow row, MirrorColumn column) throws IOException {
    if (column.isReferenceColumn()) {
      // The display value goes right after its reference column, matching the header built in
      // prepareHeader.
      MirrorColumn dvColumn = csvFileColumns.getColumnByOriginalName().get("dv_" + column.getOriginalName());
      if (dvColumn != null) {
        writer.write(SEPARATOR);
        writeColumn(getValueToWrite(row, dvColumn));
      }
    }
  }

  private Object getValueToWrite(RecordRow row, MirrorColumn column) {
    Object value = null;
    if (column != null) {
      // A column missing from the row yields null, which is still handed to the convertor.
      if (row.containsColumn(column.getOriginalName())) {
        value = row.getRawValue(column.getOriginalName());
      }
      if (valueConvertor.isPresent()) {
        value = valueConvertor.get().convert(row, column, value);
      }
    }
    return value;
  }

  private void writeHeader() throws IOException {
    writer.write(prepareHeader());
  }

  private String prepareHeader() throws IOException {
    StringBuilder header = new StringBuilder();
    for (MirrorColumn column : csvFileColumns.getNonDvColumns()) {
      MirrorColumn dvColumn = null;
      if (column.isReferenceColumn()) {
        dvColumn = csvFileColumns.getColumnByOriginalName().get("dv_" + column.getOriginalName());
      }
      // A separator precedes every name except the first, judged by whether the builder is still
      // empty.
      if (!header.isEmpty()) {
        header.append(SEPARATOR);
      }
      header.append(QUOTE).append(csvFileColumns.getEscapedNames().get(column.getName())).append(QUOTE);
      if (dvColumn != null) {
        header.append(SEPARATOR);
        header.append(QUOTE).append(csvFileColumns.getEscapedNames().get(dvColumn.getName())).append(QUOTE);
      }
    }
    return header.toString();
  }

  @Override
  public synchronized boolean isOpened() {
    return writerOpened;
  }

  private synchronized void assertOpened() {
    Assert.state(writerOpened, () -> "Intermediary file is closed: " + file.getAbsolutePath());
  }

  @Override
  public synchronized void close() {
    try {
      if (writerOpened) {
        writer.close();
      }
    } catch (IOException e) {
      throw new LordeTiaException(e);
    } finally {
      // The flag is cleared even when closing fails, so a later init is not blocked.
      writerOpened = false;
    }
  }

  @Override
  public ImmutableList<String> getColumnNames() {
    return csvFileColumns.getColumnNames();
  }

  public enum ValueConversion {
    ON,
    OFF
  }

  public interface ValueConvertor {

    Object convert(RecordRow row, MirrorColumn column, Object value);
  }

  /**
   * For boolean columns, uses the value under "dv_" plus the column name when the row has it;
   * otherwise maps "0" to "false" and "1" to "true", and leaves any other value, such as "yes",
   * unchanged.
   */
  public static final class BooleanValueConvertor implements ValueConvertor {

    @Override
    public Object convert(RecordRow row, MirrorColumn column, Object value) {
      if ("boolean".equals(column.getSnowType())) {
        String dvColumnName = "dv_" + column.getName();
        if (row.containsColumn(dvColumnName)) {
          value = row.getValueAsNonNullString(dvColumnName);
        } else if ("0".equals(value)) {
          value = Boolean.FALSE.toString();
        } else if ("1".equals(value)) {
          value = Boolean.TRUE.toString();
        }
      }
      return value;
    }
  }
}

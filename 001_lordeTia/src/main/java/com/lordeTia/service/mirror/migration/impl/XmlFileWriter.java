package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.MigrationAction;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;
import com.lordeTia.util.SncDateHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes an XML unload document. The header goes out when the writer opens, then one element per
 * row, and the footer on close.
 */
public class XmlFileWriter implements FileWriter {

  /**
   * Writer for the output stream.
   */
  private OutputStreamWriter writer;
  /**
   * flag for writer initialization (limits multiple closing)
   */
  private boolean writerOpened;
  /**
   * initializes outputstream.
   */
  private final OutputStreamInitializer outputStreamInitializer;
  /**
   * List of mirror columns (table data).
   */
  private final MirrorColumns columns;
  /**
   * Migration start date time.
   */
  private final Date startDateTime;
  /**
   * Date helper.
   */
  private final SncDateHelper sncDateHelper;

  @Override
  public File getFile() {
    return outputStreamInitializer.getFile();
  }

  public XmlFileWriter(OutputStreamInitializer outputStreamInitializer, MirrorColumns mirrorColumns,
      Date startDateTime, SncDateHelper sncDateHelper) {
    this.outputStreamInitializer = outputStreamInitializer;
    this.columns = mirrorColumns;
    this.startDateTime = startDateTime;
    this.sncDateHelper = sncDateHelper;
    // The stream is opened and the header written during construction; any failure is thrown as
    // LordeTiaException.
    init();
  }

  @Override
  public void init() {
    try {
      this.writer = new OutputStreamWriter(outputStreamInitializer.create(), StandardCharsets.UTF_8);
      writerOpened = true;
      try {
        writeHeader();
      } catch (RuntimeException e) {
        writerOpened = false;
        try {
          this.writer.close();
        } catch (IOException closeException) {
          e.addSuppressed(closeException);
        }
        throw e;
      }
    } catch (Exception e) {
      throw new LordeTiaException(e);
    }
  }

  private void writeHeader() {
    try {
      this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      this.writer.write("<unload unload_date=\"" + sncDateHelper.formatDate(startDateTime) + "\">\n");
    } catch (IOException e) {
      throw new LordeTiaException(e);
    }
  }

  /**
   * Writes values to file as xml tags separated by newline.
   *
   * @param sncTableName SNC table name
   * @param row          row in data list
   * @param action       migration action
   */
  private synchronized void writeRow(String sncTableName, RecordRow row, MigrationAction action) {
    try {
      String valueAsString;
      String dvAttribute;
      // Table and column names go in unescaped as tag names, so they must already be valid XML
      // names.
      writer.write("<" + sncTableName + prepareActionParam(action) + ">\n");
      for (MirrorColumn column : columns) {
        // dv_ columns never get their own element; they only supply values for their reference or
        // boolean column.
        if (row.containsColumn(column.getName()) && !column.getName().startsWith("dv_")) {
          // default value
          valueAsString = "";
          dvAttribute = "";

          // for boolean and reference types, the display value from the dv_ column is used
          if ("reference".equals(column.getSnowType())
              || "boolean".equals(column.getSnowType())) {
            String dvColumnName = "dv_" + column.getName();
            String displayValue = "";
            if (row.containsColumn(dvColumnName)) {
              displayValue = row.getValueAsNonNullString(dvColumnName);
            }
            // this setup makes sense just for reference type
            if ("reference".equals(column.getSnowType())) {
              Object rawValue = row.getRawValue(column.getName());
              // for reference column we must set the dv_ attribute together with the sys_id
              // (usually sys_id is used in real data)
              dvAttribute = " display_value=\"" + StringEscapeUtils.escapeXml11(displayValue) + "\"";
              // E.g. <caller_id display_value="Network">abc</caller_id>: the raw value goes in the
              // text and the escaped display value in the attribute.
              valueAsString = rawValue != null ? rawValue.toString() : "";
            } else {
              // Booleans write the display value instead of the raw value; with no dv_ column the
              // tag is empty.
              valueAsString = displayValue;
            }
          } else if (row.getRawValue(column.getName()) != null) {    // other data types
            valueAsString = row.getRawValue(column.getName()).toString();
          }

          // empty values are written as self-closing tags, others are escaped
          if (valueAsString == null || "".equals(valueAsString)) {
            writer.write("  <" + column.getName() + dvAttribute + "/>\n");
          } else {
            writer.write("  <" + column.getName() + dvAttribute + ">"
                + StringEscapeUtils.escapeXml11(valueAsString)
                + "</" + column.getName() + ">\n");
          }
        }
      }
      writer.write("</" + sncTableName + ">\n");
    } catch (IOException e) {
      throw new LordeTiaException(e);
    }
  }

  /**
   * Writes rows to xml file.
   *
   * @param sncTableName SNC table name
   * @param rows         rows in data
   * @param action       the migration action
   */
  @Override
  public void writeRows(String sncTableName, List<RecordRow> rows, MigrationAction action) {
    // Rows are written in list order; an empty list writes nothing.
    rows.forEach(row -> this.writeRow(sncTableName, row, action));
  }

  /**
   * Gets the action parameter for every row that is migrated.
   *
   * @param action one of: DELETE, INSERT_OR_UPDATE
   * @return The action parameter string, e.g. action="DELETE"
   */
  public String prepareActionParam(MigrationAction action) {
    String actionParam = "";
    String translatedAction = translateAction(action);

    if (translatedAction != null) {
      // Any action other than DELETE or UPSERT gives no action attribute at all.
      actionParam = " action=\"" + translatedAction + "\"";
    }
    return actionParam;
  }

  /**
   * Translates migration action into text that can be written to xml file rows.
   *
   * @param action migration action
   * @return text format for migration action
   */
  private String translateAction(MigrationAction action) {
    if (action == MigrationAction.DELETE) {
      return "DELETE";
    } else if (action == MigrationAction.UPSERT) {
      return "INSERT_OR_UPDATE";
    }
    return null;
  }

  /**
   * Writes footer to xml file.
   */
  private void writeFooter() {
    try {
      this.writer.write("</unload>\n");
    } catch (IOException e) {
      throw new LordeTiaException(e);
    }
  }

  @Override
  public boolean isOpened() {
    return this.writerOpened;
  }

  /**
   * Writes footer and closes writer.
   */
  @Override
  public void close() {
    try {
      // The flag makes close idempotent: the footer is written once, and later calls do nothing.
      if (this.writerOpened) {
        try {
          writeFooter();
        } finally {
          this.writer.close();
          this.writerOpened = false;
        }
      }
    } catch (IOException e) {
      throw new LordeTiaException(e);
    }
  }

  /**
   * Returns column names, skipping dv_ columns except those following their reference column.
   *
   * @return list with column names
   */
  @Override
  public ImmutableList<String> getColumnNames() {
    ImmutableList.Builder<String> columnNamesBuilder = ImmutableList.builderWithExpectedSize(columns.size());
    for (MirrorColumn column : columns) {
      if (column.getName() != null && !column.getName().startsWith("dv_")) {
        columnNamesBuilder.add(column.getName());
        // A reference column's dv_ column is placed right after it, wherever it sits in columns.
        // Other dv_ columns are dropped. E.g. [dv_caller_id, caller_id, active, dv_active] gives
        // caller_id, dv_caller_id, active.
        if (column.isReferenceColumn()) {
          MirrorColumn dvColumn = columns.getColumn("dv_" + column.getName());
          if (dvColumn != null) {
            columnNamesBuilder.add(dvColumn.getName());
          }
        }
      }
    }
    return columnNamesBuilder.build();
  }
}

/*
 * Acts as a migration target that sends records to one file through the given FileWriter instead
 * of to database tables. Creating only makes sure the file and its parent directories exist.
 * Inserts, upserts and deletes all pass rows to the writer with an action tag and report the batch
 * size as the count. Row counts and id batches are always zero or empty, and index copying, column
 * updates and compression do nothing. The writer is shared state: delete and close both close it,
 * and delete then removes its file.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.MigrationAction;
import com.lordeTia.service.mirror.migration.MigrationToSingleFile;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Implementation for tables to 'filesystem'
 * In other words, everything goes to file when implementing this class.
 */
public class TablesToFilesystem implements Migration, MigrationToSingleFile {

  /**
   * Owns the output file; every file path, existence check and row write goes through it.
   */
  private final FileWriter fileWriter;
  /**
   * Passed as the table name to every writeRows call, in place of the tableName argument the
   * record methods receive.
   */
  private final String sncTableName;

  public TablesToFilesystem(FileWriter fileWriter, String sncTableName) {
    this.fileWriter = fileWriter;
    this.sncTableName = sncTableName;
  }

  @Override
  public void create(String objectName, MirrorColumns columns) {
    // Delegates with a non-temporary flag and default config, though the four-argument overload
    // only prepares the writer's file.
    create(objectName, columns, false, CreateTableConfig.defaultConfig(DataTypeConverterOptions.DEFAULT));
  }

  @Override
  public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
    // if parent directories do not exist, create them
    FileSystemUtils.createDirectories(fileWriter.getFile().getParentFile().toPath());
    // if file does not exist, create it
    FileSystemUtils.createFileIfDoesNotExist(fileWriter.getFile());
  }

  @Override
  public boolean exists(String name) {
    // Checks the writer's single file, so every name gives the same answer.
    return fileWriter.getFile().exists();
  }

  @Override
  public void copyUserDefinedIndexes(String destinationObjectName) {
    // empty implementation
  }

  @Override
  public void delete() {
    try {
      fileWriter.close();   // close first (flush)
      // forceDelete reports failure as an IOException, which is wrapped below together with the
      // path.
      FileUtils.forceDelete(fileWriter.getFile());
    } catch (IOException e) {
      // The path stays null in the message when the writer has no file.
      String path = null;
      if (fileWriter.getFile() != null) {
        path = fileWriter.getFile().getAbsolutePath();
      }
      throw new LordeTiaException("Failed to delete file: " + path, e);
    }
  }

  @Override
  public boolean targetExists() {
    return fileWriter.getFile().exists();
  }


  @Override
  public MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync) {
    // Returns a diff built from two empty column sets, so no column change is reported for the
    // file.
    return new MirrorColumnsDiff(new MirrorColumns(), new MirrorColumns());
  }

  @Override
  public Counts insertRecords(String tableName, RecordList data, SysColumns sysColumns,
      UpsertContext upsertContext, UpsertConfig upsertConfig) {
    // Inserts are tagged UPSERT just like upsertRecords, so the file does not tell the two apart.
    fileWriter.writeRows(sncTableName, data, MigrationAction.UPSERT);
    // The count is the list size, e.g. a 500-row batch reports 500 inserted.
    return Counts.newWithInsertedCount(data.size());
  }

  @Override
  public Counts upsertRecords(String tableName, RecordList records,
      SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
    fileWriter.writeRows(sncTableName, records, MigrationAction.UPSERT);
    return Counts.newWithInsertedCount(records.size());
  }

  @Override
  public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
    fileWriter.writeRows(sncTableName, data, MigrationAction.DELETE);
    // Deletes are written as rows tagged DELETE; a 3-row batch reports 3 deleted.
    return Counts.newWithDeletedCount(data.size());
  }

  @Override
  public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
    // Nothing is counted from the file; every row-count method returns zero.
    return 0L;
  }

  @Override
  public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
    return 0L;
  }

  @Override
  public Long getNumberOfRows() {
    return 0L;
  }

  @Override
  public List<String> getTableSysIdBatch(String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch,
      String shardColumnName, String shardName) {
    // Ids are never read back from the file, so an empty list is returned.
    return new ArrayList<>(0);
  }

  @Override
  public List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(String mirrorTableName, SysColumns sysColumns,
      DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
    return new ArrayList<>(0);
  }

  @Override
  public void upload() {
    throw new LordeTiaException("Attachments - 'upload' operation not supported.");
  }


  @Override
  public void close() {
    // Delete may already have closed the writer; XmlFileWriter's opened flag makes a second close
    // do nothing.
    IOUtils.close(fileWriter);
  }

  @Override
  public File getFile() {
    return fileWriter.getFile();
  }

  @Override
  public String getHumanReadableInfo() {
    // The empty default keeps the text valid when the writer or its file is null, giving
    // "TablesToFilesystem: ".
    String filePath = "";
    if (fileWriter != null && fileWriter.getFile() != null) {
      filePath = fileWriter.getFile().getAbsolutePath();
    }
    return getClass().getSimpleName() + ": " + filePath;
  }

  @Override
  public String getTargetName() {
    String fileName = "";
    if (fileWriter != null && fileWriter.getFile() != null) {
      // Only the last path segment is kept, e.g. /out/export.xml gives export.xml.
      fileName = FilenameUtils.getName(fileWriter.getFile().getAbsolutePath());
    }
    return fileName;
  }

  @Override
  public String getTargetNameDuringMigration() {
    // no support for rename
    return getTargetName();
  }

  @Override
  public String getTargetNameForUpsertDuringMigration() {
    // Same name as the final target, since the file is never renamed.
    return getTargetNameDuringMigration();
  }

  @Override
  public void compress() {
    // no support for compression
  }

  @Override
  public String getMigrationImplementationInfo() {
    return getClass().getSimpleName();
  }

  @Override
  public boolean usesCopyInto() {
    return false;
  }

  @Override
  public void uploadAndCopyInto(String tableName) {
    throw new LordeTiaException("'copyInto' not supported.");
  }

  @Override
  public Optional<String> targetShard() {
    // No shard applies, as all output goes to one file.
    return Optional.empty();
  }
}

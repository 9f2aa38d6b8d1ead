/*
 * Serves as a migration target that writes attachment records through a storage abstraction and
 * packs them into a single ZIP file instead of a database table. create prepares the target file,
 * its parent directories and the local attachment directory in storage. insertRecords and
 * upsertRecords pass each record batch to the attachment service, along with the job's name
 * options and pending file name registry. compress zips the unpacked attachment directory under
 * the temporary directory into the target file and then removes that temporary tree, and close
 * deletes the temporary directory quietly. Row counts and sys_id batch queries return zero or
 * empty results, because no table exists to read back from.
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
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.attachment.AttachmentNames;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.MirrorAttachmentService;
import com.lordeTia.service.mirror.attachment.PendingAttachmentFileNameRegistry;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.MigrationToSingleFile;
import com.lordeTia.service.mirror.migration.factory.AttachmentsToFilesystemMigrationContext;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.ZipCompression;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.util.Assert;

public class AttachmentsToFilesystemMigration implements Migration, MigrationToSingleFile {
  private final MirrorAttachmentService mirrorAttachmentService;
  private final AttachmentsToFilesystemMigrationContext migrationContext;
  private final TargetStorage targetStorage;
  private final File targetFile;
  private final ZipCompression zipCompression;
  private final TaskLogger taskLogger;
  private final AttachmentTmpDirectory attachmentTmpDirectory;
  private final AttachmentNames attachmentNames;
  private final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry;

  /**
   * Attachment name options and the pending file name registry are read from the job data once, so
   * every insert and upsert batch of this migration shares the same registry instance.
   */
  public AttachmentsToFilesystemMigration(
    File targetFile,
    MirrorAttachmentService mirrorAttachmentService,
    AttachmentsToFilesystemMigrationContext migrationContext,
    TargetStorage targetStorage,
    ZipCompression zipCompression,
    TaskLogger taskLogger,
    AttachmentTmpDirectory attachmentTmpDirectory,
    MirrorJobData mirrorJobData) {
    this.mirrorAttachmentService = mirrorAttachmentService;
    this.migrationContext = migrationContext;
    this.targetStorage = targetStorage;
    this.targetFile = targetFile;
    this.zipCompression = zipCompression;
    this.taskLogger = taskLogger;
    this.attachmentTmpDirectory = attachmentTmpDirectory;
    attachmentNames = mirrorJobData.getOptions().getAttachmentNames();
    pendingAttachmentFileNameRegistry = mirrorJobData.getPendingAttachmentFileNameRegistry();
  }


  @Override
  public void create(String objectName, MirrorColumns columns) {
    // Uses isTmp false and the default create config; the overload below ignores the object name,
    // the columns and the config.
    create(objectName, columns, false, CreateTableConfig.defaultConfig(DataTypeConverterOptions.DEFAULT));
  }

  @Override
  public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
    // Parent directories must exist before the empty target file can be created inside them; the
    // attachment directory is created through targetStorage rather than directly on disk.
    FileSystemUtils.createDirectories(targetFile.getParentFile().toPath());
    FileSystemUtils.createFileIfDoesNotExist(targetFile);
    targetStorage.createDirectoryIfDoesNotExist(Path.of(migrationContext.getAttachmentSupport().getLocalDir()));
  }

  @Override
  public boolean exists(String name) {
    // The name is ignored; existence means only that the target file is on disk.
    return targetFile.exists();
  }

  @Override
  public void copyUserDefinedIndexes(String destinationObjectName) {}

  @Override
  public void delete() {
    try {
      // FileUtils.forceDelete throws IOException when deletion fails, which is wrapped below.
      if (targetFile != null && targetFile.exists()) {
        FileUtils.forceDelete(targetFile);
      }
    } catch (IOException e) {
      // The message shows "null" as the path when no target file was set.
      String path = null;
      if (targetFile != null) {
        path = targetFile.getAbsolutePath();
      }
      throw new LordeTiaException("Failed to delete file: " + path, e);
    }

  }

  @Override
  public boolean targetExists() {
    return targetFile.exists();
  }

  @Override
  public MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync) {
    // Both column sets are empty, so no schema change is ever reported for this target.
    return new MirrorColumnsDiff(new MirrorColumns(), new MirrorColumns());
  }

  @Override
  public Counts insertRecords(
    String tableName,
    RecordList data,
    SysColumns sysColumns,
    UpsertContext upsertContext,
    UpsertConfig upsertConfig) {
    // Unlike upsertRecords, the insert path also passes the upsert context to the attachment
    // service.
    Counts counts = mirrorAttachmentService.createAttachments(
      migrationContext.getSync(),
      data,
      targetStorage,
      attachmentTmpDirectory,
      attachmentNames,
      pendingAttachmentFileNameRegistry,
      upsertContext);
    // Any shortfall between the batch size and the processed total counts as failed attachments;
    // for example, 10 records with a total count of 7 add 3 failures to the context.
    if (counts.getTotalCount() < data.size()) {
      upsertContext.incrementFailedAttachments(data.size() - counts.getTotalCount());
    }
    return counts;
  }

  @Override
  public Counts upsertRecords(
    String tableName,
    RecordList records,
    SysColumns sysColumns,
    UpsertContext upsertContext,
    UpsertConfig upsertConfig) {
    // The update result is returned as is, with no failed-attachment bookkeeping and no upsert
    // context.
    return mirrorAttachmentService.updateAttachments(
      migrationContext.getSync(),
      records,
      targetStorage,
      attachmentTmpDirectory,
      attachmentNames,
      pendingAttachmentFileNameRegistry);
  }

  @Override
  public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
    throw new LordeTiaException("Not implemented.");
  }

  @Override
  public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
    // There is no table to count, so every row-count variant returns zero.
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
  public List<String> getTableSysIdBatch(
    String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
    // An empty list means no existing sys_ids are reported for comparison.
    return new ArrayList<>(0);
  }

  @Override
  public List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(
    String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
    return new ArrayList<>(0);
  }

  @Override
  public void upload() {
    throw new LordeTiaException("Attachments - 'upload' operation not supported.");
  }

  @Override
  public void close() {
    // deleteQuietly ignores a missing directory and swallows deletion errors, so close never
    // throws from here.
    FileUtils.deleteQuietly(attachmentTmpDirectory.getAsFile());
  }

  @Override
  public File getFile() {
    return targetFile;
  }

  @Override
  public String getHumanReadableInfo() {
    String filePath = "";
    if (targetFile != null) {
      filePath = targetFile.getAbsolutePath();
    }
    // Yields the class name and absolute path, or the class name followed by ": " and nothing when
    // no target file is set.
    return getClass().getSimpleName() + ": " + filePath;
  }

  @Override
  public String getTargetName() {
    String fileName = "";
    if (targetFile != null) {
      // FilenameUtils.getName keeps only the last path segment, so /out/files/att.zip gives
      // att.zip.
      fileName = FilenameUtils.getName(targetFile.getAbsolutePath());
    }
    return fileName;
  }

  @Override
  public String getTargetNameDuringMigration() {
    // Nothing is renamed during migration, so the target name is the same file name in every
    // phase.
    return getTargetName();
  }

  @Override
  public String getTargetNameForUpsertDuringMigration() {
    return getTargetNameDuringMigration();
  }

  @Override
  public void compress() {
    Assert.notNull(targetFile, "Target file must not be null.");
    // The zip source is the unpacked root joined with the configured local attachment directory,
    // e.g. root /tmp/x and local dir att give /tmp/x/att.
    String ungzippedRootDir = attachmentTmpDirectory.getUngzippedDirAbsolutePath();
    String ungzippedDir = ungzippedRootDir + File.separator + migrationContext.getAttachmentSupport().getLocalDir();
    try {
      taskLogger.log("Packing attachments to ZIP file.", getClass());
      taskLogger.log("Source: %s", ungzippedDir, getClass());
      taskLogger.log("Target: %s", targetFile.getAbsolutePath(), getClass());

      zipCompression.zipFolder(ungzippedDir, targetFile.getAbsolutePath());

      taskLogger.log("Finished packing attachments.", getClass());
    } catch (Exception e) {
      // Any failure, including a runtime exception from zipping, is rethrown as a
      // LordeTiaException.
      throw new LordeTiaException("Failed to crate ZIP file with attachments.", e);
    } finally {
      // Runs on success and on failure, and removes the whole unpacked root rather than only the
      // zipped subdirectory, so no unpacked data remains afterwards.
      taskLogger.log("Deleting temporary directory: %s", ungzippedDir, getClass());
      FileSystemUtils.deleteDirectory(new File(ungzippedRootDir));
      taskLogger.log("Directory deleted.", getClass());
    }
  }

  @Override
  public String getMigrationImplementationInfo() {
    return getClass().getSimpleName();
  }

  @Override
  public boolean usesCopyInto() {
    // Copy-into loading does not apply to a ZIP target, which is why uploadAndCopyInto throws
    // below.
    return false;
  }

  @Override
  public void uploadAndCopyInto(String tableName) {
    throw new LordeTiaException("'copyInto' not supported.");
  }

  @Override
  public Optional<String> targetShard() {
    return Optional.empty();
  }
}

/*
 * Routes records that would be upserted into the mirror table into local intermediary files
 * instead, then uploads those files to cloud storage and loads them into the table with copy-into
 * commands. insertRecords and upsertRecords both pre-process each batch and write it through a
 * writer from the executor. When a file passes its row limit, it is flushed at once: it is
 * uploaded and copied on its own when the database copies file by file and replication uses the
 * database, and only uploaded otherwise. uploadAndCopyInto flushes what remains at the end, either
 * file by file or as one upload pass followed by a single copy over the sync's shared cloud
 * prefix. The executor comes lazily from a supplier that must be set before the first write, and
 * close() blocks any later use.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.CopyStrategy;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.ShardConfig;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileService;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudFileName;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudFileNameInternal;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileName;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.MigrationAction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.util.Assert;

public class TablesToDataLakeDatabaseMigration extends DelegatingMigration implements IntermediaryFileMigration {

    private final CloudStorage cloudStorage;
    private final TaskLogger taskLogger;
    /**
     * Cache of copy-into column mappings keyed by table name, filled on the first copy for a table
     * and reused for every later file of that table.
     */
    private final Map<String, CopyIntoColumns> copyColumns = new HashMap<>();
    private final UpsertDataPreProcessor dataPreProcessor;
    private final MirrorDatabases mirrorDatabases;

    private final IntermediaryFileService intermediaryFileService;
    private final Long syncId;
    private final SnowEntityDefinitionType syncType;
    private final CloudFileName cloudFileName;
    private final CloudDataFileNaming cloudDataFileNaming;
    /**
     * Set through setIntermediaryFileWriterExecutorSupplier; it is called only when the executor
     * field is null.
     */
    private Supplier<IntermediaryFileWriterExecutor> intermediaryFileWriterExecutorSupplier;
    /**
     * Created lazily by getIntermediaryFileExecutor and set back to null by close().
     */
    private IntermediaryFileWriterExecutor intermediaryFileWriterExecutor;
    /**
     * Set only in close() and never cleared, so any executor access after closing fails the state
     * assertion.
     */
    private boolean closed;
    private final SyncRunInterruptionChecker interruptionChecker;
    private final String mirrorTableName;
    private final Long mirrorDbId;

    /**
     * The caller's copy-into columns plus any extra audit or flag columns added in the
     * constructor; used as the base for every cached per-table mapping.
     */
    private final MirrorColumnsImmutable copyIntoColumns;

    public TablesToDataLakeDatabaseMigration(
            Migration innerMigration,
            CloudStorage cloudStorage,
            SyncRunInterruptionChecker interruptionChecker,
            TaskLogger taskLogger,
            MirrorDatabases mirrorDatabases,
            IntermediaryFileService intermediaryFileService,
            SynchronizationEntity sync,
            MirrorAuditColumns mirrorAuditColumns,
            ShardConfig shardConfig,
            CloudDataFileNaming cloudDataFileNaming,
            MirrorColumns copyIntoColumns,
            MirrorDbInfo mirrorDbInfo,
            AuditColumnsConfig auditColumnsConfig,
            boolean usesDeleteViaIntermediaryFiles,
            MirrorColumn deleteFlagColumn,
            DeleteConfig.DeleteFlagColumnValue deleteFlagValue
    ) {
        super(innerMigration);
        this.cloudStorage = cloudStorage;
        this.interruptionChecker = interruptionChecker;
        this.taskLogger = taskLogger;
        this.mirrorDatabases = mirrorDatabases;
        this.intermediaryFileService = intermediaryFileService;

        this.syncId = sync.getId();
        this.mirrorTableName = sync.getMirrorTableName();
        this.syncType = sync.getSnowObject().getType();
        this.mirrorDbId = mirrorDbInfo.id();

        this.cloudFileName = new CloudFileNameInternal();
        this.cloudDataFileNaming = cloudDataFileNaming;

        // Up to three extra columns are passed: the shard-name audit column only for sharded
        // syncs, the deleted-on audit column only when deletes go through intermediary files, and
        // the delete flag column as given; null fills a slot whose column does not apply.
        this.copyIntoColumns = copyIntoColumns.getImmutableWithNewColumns(
                shardConfig.isSharded()
                        ? mirrorAuditColumns.getShardNameAuditColumn()
                        : null,
                usesDeleteViaIntermediaryFiles ? MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig) : null,
                deleteFlagColumn
        );

        // The pre-processor gets the same delete flag column and value, plus the deleted-on column
        // name, so each batch is prepared for those columns before it is written.
        this.dataPreProcessor = new TablesToDataLakeDatabaseDataPreProcessor(
                deleteFlagColumn,
                auditColumnsConfig.getDeletedOnColumnName(),
                deleteFlagValue
        );
    }

    @Override
    public Counts insertRecords(
            String tableName,
            RecordList data,
            SysColumns sysColumns,
            UpsertContext upsertContext,
            UpsertConfig upsertConfig
    ) {
        // Obtaining the executor here also creates it on first use and throws
        // IllegalStateException once the migration has been closed.
        Assert.notNull(getIntermediaryFileExecutor(), "Intermediary File Writer Executor has not been initialized!");

        /* Stop early if the sync run has been interrupted. */
        interruptionChecker.check();

        // The write runs inside the executor's callback with one writer, and the Counts returned
        // by the lambda become this method's result.
        return getIntermediaryFileExecutor().callWithIntermediateFile(
                intermediaryFileWriter -> {
                    final IntermediaryFile intermediaryFile = intermediaryFileWriter.getIntermediaryFile();
                    final FileWriter fileWriter = intermediaryFileWriter.getFileWriter();

                    // Pre-processing runs before writeRows, so the file receives the records as
                    // the processor leaves them.
                    dataPreProcessor.preProcess(upsertConfig, data);
                    fileWriter.writeRows(tableName, data, MigrationAction.UPSERT);
                    // Each record is counted as inserted, even when the call came from
                    // upsertRecords; a batch of 500 records yields 500 inserted.
                    final Counts counts = Counts.newWithInsertedCount(data.size());

                    // The file's row count grows across batches until uploadFile resets it, so the
                    // limit check applies to the whole file and not to one batch.
                    intermediaryFile.incrementRowCount(counts.getTotalCount());

                    // Flushes the file as soon as it passes its row limit; the finally block then
                    // re-initialises the writer even if the upload or copy failed, so later
                    // batches go to a fresh file.
                    if (intermediaryFile.exceededMaxNumberOfRows()) {
                        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
                        try {
                            // Both conditions must hold for an immediate copy; otherwise the file
                            // is only uploaded, and copying is left to uploadAndCopyInto.
                            if (
                                    mirrorDatabaseWrapper
                                            .getMirrorDbConfiguration()
                                            .copyIntoSupport()
                                            .copyIntoStrategyIs(CopyStrategy.FILE_BY_FILE)
                                    && mirrorDatabaseWrapper.getReplicationConfig().usesDatabase()
                            ) {
                                uploadAndCopy(tableName, intermediaryFileWriter);
                            } else {
                                uploadFile(intermediaryFileWriter);
                            }
                        } finally {
                            // Now we can reset file to new one.
                            fileWriter.init();
                        }
                    }
                    // The counts are returned whether or not the file was flushed during this
                    // call.
                    return counts;
                }
        );
    }

    /**
     * Final flush for a table. Files are uploaded and copied one by one under the file-by-file
     * strategy; otherwise all files are uploaded first and then copied together in one pass.
     */
    @Override
    public void uploadAndCopyInto(String tableName) {
        Assert.notNull(getIntermediaryFileExecutor(), "Intermediary File Writer Executor has not been initialized!");

        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();
        final MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();

        if (
                mirrorDbConfiguration
                        .copyIntoSupport()
                        .copyIntoStrategyIs(CopyStrategy.FILE_BY_FILE)
        ) {
            /* Database supports only multiple file copy in separate commands. Must be specific file by file. :( */
            getIntermediaryFileExecutor().forEach(
                    intermediaryFileWriter -> uploadAndCopy(tableName, intermediaryFileWriter)
            );
        } else {

            // Sync identity used to derive the cloud prefix that all uploaded files of this sync
            // share.
            final CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(this.syncId, this.mirrorTableName, syncType);
            // All files are uploaded before any copy, so the single copy below can see every file
            // under the common prefix.
            getIntermediaryFileExecutor().forEach(this::uploadFile);

            // Only the writer at index 0 issues the copy, because one command covers every file
            // under the prefix; the other writers are skipped.
            getIntermediaryFileExecutor().forEach(
                    (idx, intermediaryFileWriter) -> {
                        final IntermediaryFile intermediaryFile = intermediaryFileWriter.getIntermediaryFile();
                        /*
                         * No need to force copy again.
                         * We want to copy files only once.
                         */
                        if(idx.equals(0)) {
                            // When a storage path is configured, the raw prefix is placed under
                            // it; otherwise the raw prefix is used as it is.
                            final String rawCommonPrefix = this.cloudDataFileNaming.getCommonPrefix(syncInfo);

                            final String commonPrefix =
                                    this
                                            .cloudDataFileNaming
                                            .storagePath()
                                            .map(sp -> sp.path(rawCommonPrefix))
                                            .orElse(rawCommonPrefix);

                            // The mapping is built from the first writer's column names and then
                            // cached per table.
                            final CopyIntoColumns copyIntoColumnsOfTable = getCopyColumnsForTable(tableName, intermediaryFileWriter);

                            /* It can happen that the file which we are willing to copy into database does not exist. */
                            if(
                                    mirrorDbConfiguration.copyIntoSupport().filesMustExist()
                                    && !cloudStorage.fileWithPrefixExists(commonPrefix)
                            ) {
                                // When the database requires files to exist and none has this
                                // prefix, the copy is skipped and only a debug line is logged.
                                taskLogger.logDebug(
                                        "Not copying data from '{}' to '{}'. No such file in cloud storage.",
                                        intermediaryFile.getFileName(),
                                        tableName,
                                        getClass()
                                );
                            } else {
                                // The cloud name of the first file is built only to read its shard
                                // part, which decides whether the copy must be limited to that
                                // shard's files.
                                final String fileNameInCloud = cloudFileName.create(getTargetName(), intermediaryFile);
                                // A parsed shard value x becomes the marker "sx", and the suffix
                                // matcher below becomes "*sx*"; without a shard both are empty.
                                Optional<String> shardInFileName =
                                        IntermediaryFileName.parse(fileNameInCloud).shard().map(it -> "s" + it);

                                String suffixMatcher = shardInFileName.map(it -> "*" + it + "*").orElse("");

                                // A wildcard is needed only when the copy has to be limited to one
                                // shard's files.
                                boolean mustUseWildcardToCopyMultipleFilesAtOnce = !suffixMatcher.isEmpty();

                                /*
                                 * We want to copy from all files present in cloud directory with common prefix.
                                 */
                                if (
                                        mirrorDbConfiguration.copyIntoSupport().supportsMultipleFiles()
                                            && (
                                                !mustUseWildcardToCopyMultipleFilesAtOnce
                                                || mirrorDbConfiguration
                                                        .copyIntoSupport()
                                                        .supportsWildcards())
                                )
                                {
                                    // This branch is taken when the database accepts multiple
                                    // files in one command and either no wildcard is needed or
                                    // wildcards are supported.
                                    taskLogger.log(
                                            "Copying data from multiple files '{}' to '{}'.",
                                            intermediaryFile.getFileName(),
                                            tableName,
                                            getClass()
                                    );

                                    // The source is the container URL of the common prefix
                                    // followed by the matcher, for example the prefix URL plus
                                    // "*sx*" for a sharded sync.
                                    mirrorDatabaseService.copyIntoFromMultipleFiles(
                                            cloudStorage.containerUrl(commonPrefix) + suffixMatcher,
                                            tableName,
                                            copyIntoColumnsOfTable);

                                    taskLogger.log(
                                            "Finished copying data from '{}' to '{}'.",
                                            intermediaryFile.getFileName(),
                                            tableName,
                                            getClass()
                                    );
                                } else {
                                    /*
                                     * Copy into command is issued for every file in the directory separately.
                                     */
                                    taskLogger.log(
                                            "Copying data from files '{}' file by file to '{}'.",
                                            intermediaryFile.getFileName(),
                                            tableName,
                                            getClass()
                                    );

                                    // Fallback branch: it lists the files under the prefix, also
                                    // filtered by the shard marker when one is present, and issues
                                    // a separate copy for each file URL.
                                    cloudStorage.withFilesStartingWithAndContaining(
                                                    commonPrefix,
                                                    shardInFileName,
                                                    (filePath, fileUrl) -> {
                                                        taskLogger.log("Copying data from file '{}'.", fileUrl, getClass());
                                                        mirrorDatabaseService.copyIntoFromSingleFile(fileUrl, tableName, copyIntoColumnsOfTable);
                                                    }
                                    );
                                }
                                taskLogger.log(
                                        "Finished copying data from '{}' to '{}'.",
                                        intermediaryFile.getFileName(),
                                        tableName,
                                        getClass()
                                );
                            }
                        }
                    }
            );
        }
    }

    /**
     * Pairs the upload result, which is null when nothing was uploaded, with the file's row count
     * read before that count was reset.
     */
    private static class UploadFileResult {
        private final UploadResult uploadResult;
        private final long rowCount;

        public UploadFileResult(UploadResult uploadResult, long rowCount) {
            this.uploadResult = uploadResult;
            this.rowCount = rowCount;
        }
    }

    /**
     * Uploads every file without copying it into the database.
     */
    @Override
    public void upload() {
        getIntermediaryFileExecutor().forEach(this::uploadFile);
    }

    /**
     * Always true, so callers treat this migration as one that loads the table through copy-into.
     */
    @Override
    public boolean usesCopyInto() {
        return true;
    }

    /**
     * Closes the writer, then uploads the file only if it holds rows. The finally block deletes
     * the local file and resets its row count even when the upload fails. The return value is
     * evaluated before the finally block runs, so it carries the count from before the reset.
     */
    private UploadFileResult uploadFile(IntermediaryFileWriter intermediaryFileWriter) {
        final IntermediaryFile intermediaryFile = intermediaryFileWriter.getIntermediaryFile();
        try {
            closeFileWriter(intermediaryFileWriter);

            UploadResult uploadResult = null;
            // An empty file is not uploaded; uploadResult stays null, which tells uploadAndCopy to
            // skip both the copy and the cloud delete.
            if (intermediaryFile.getRowCount() > 0) {
                taskLogger.log("Uploading a file to {}: {}", getFileStorageName(), intermediaryFile.getFileName(), getClass());
                final String fileNameInCloud = cloudFileName.create(getTargetName(), intermediaryFile);
                uploadResult = cloudStorage.upload(intermediaryFile.getFile().toPath(), intermediaryFile.getRowCount(), fileNameInCloud);
                taskLogger.log("Uploaded a file '{}' to {} as '{}'.", intermediaryFile.getFileName(), getFileStorageName(), fileNameInCloud, getClass());
            }

            return new UploadFileResult(uploadResult, intermediaryFile.getRowCount());
        } finally {
            intermediaryFileService.delete(intermediaryFile.getFile());
            intermediaryFile.resetRowCount();
        }
    }

    /**
     * Uploads one file, copies it into the table from its cloud URL, and then deletes the cloud
     * copy in the finally block even if the copy throws.
     */
    private void uploadAndCopy(String tableName, IntermediaryFileWriter intermediaryFileWriter) {
        final IntermediaryFile intermediaryFile = intermediaryFileWriter.getIntermediaryFile();

        final UploadFileResult uploadFileResult = uploadFile(intermediaryFileWriter);
        try {
            if (uploadFileResult.uploadResult != null) {
                final CopyIntoColumns copyIntoColumnsOfTable = getCopyColumnsForTable(tableName, intermediaryFileWriter);
                taskLogger.log("Copying data from '{}' to '{}'. Rows: {}", intermediaryFile.getFileName(), tableName, uploadFileResult.rowCount, getClass());
                mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService().copyIntoFromSingleFile(uploadFileResult.uploadResult.getFileUrl(), tableName, copyIntoColumnsOfTable);
                taskLogger.log("Finished copying data from '{}' to '{}'.", intermediaryFile.getFileName(), tableName, getClass());
            }
        } finally {
            if (uploadFileResult.uploadResult != null) {
                taskLogger.log("Deleting '{}' from {}.", intermediaryFile.getFileName(), getFileStorageName(), getClass());
                cloudStorage.delete(uploadFileResult.uploadResult.getFileName(), CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
                taskLogger.log("Deleted '{}' from {}.", intermediaryFile.getFileName(), getFileStorageName(), getClass());
            }
        }
    }

    /**
     * Upserts take the same file-writing path as inserts; no separate upsert step is done here.
     */
    @Override
    public Counts upsertRecords(
            String tableName,
            RecordList records,
            SysColumns sysColumns,
            UpsertContext upsertContext,
            UpsertConfig upsertConfig
    ) {
        return insertRecords(tableName, records, sysColumns, upsertContext, upsertConfig);
    }

    /**
     * Synchronized so the check-then-put on the HashMap is not interleaved; the first caller's
     * writer column names define the mapping for that table.
     */
    private synchronized CopyIntoColumns getCopyColumnsForTable(
            String tableName,
            IntermediaryFileWriter intermediaryFileWriter
    ) {
        if (!copyColumns.containsKey(tableName)) {
            copyColumns.put(tableName, new CopyIntoColumns(copyIntoColumns, intermediaryFileWriter.getFileWriter().getColumnNames()));
        }
        return copyColumns.get(tableName);
    }

    /**
     * Wraps a close failure in LordeTiaException that names the file's absolute path.
     */
    private void closeFileWriter(IntermediaryFileWriter intermediaryFileWriter) {
        final FileWriter fileWriter = intermediaryFileWriter.getFileWriter();
        try {
            fileWriter.close();
        } catch (IOException e) {
            throw new LordeTiaException("Failed to close file: " + fileWriter.getFile().getAbsolutePath(), e);
        }
    }

    /**
     * Marks the migration closed first. If no executor was ever created, only the inner migration
     * is closed. Otherwise all writers are closed before the inner migration, and the executor
     * reference is cleared even if closing fails.
     */
    @Override
    public synchronized void close() {
        this.closed = true;
        if (intermediaryFileWriterExecutor == null) { super.close(); return; }
        try {
            intermediaryFileWriterExecutor.closeAllWriters();
            super.close();
        } finally {
            intermediaryFileWriterExecutor = null;
        }
    }

    /**
     * Must be called before the first write or upload, because the executor is created from this
     * supplier on first access.
     */
    @Override
    public synchronized void setIntermediaryFileWriterExecutorSupplier(
            Supplier<IntermediaryFileWriterExecutor> intermediaryFileWriterExecutorSupplier
    ) {
        this.intermediaryFileWriterExecutorSupplier = intermediaryFileWriterExecutorSupplier;
    }

    /**
     * Asserts the migration is still open, then creates the executor from the supplier on first
     * call and returns that same instance afterwards.
     */
    private synchronized IntermediaryFileWriterExecutor getIntermediaryFileExecutor() {
        Assert.state(
                !closed,
                () -> "Intermediary file migration has already been closed: " + getTargetName()
        );

        if (intermediaryFileWriterExecutor == null) {
            intermediaryFileWriterExecutor = intermediaryFileWriterExecutorSupplier.get();
        }
        return intermediaryFileWriterExecutor;
    }

    /**
     * Re-initialises only the writers that are not open; writers that are still open keep their
     * current files.
     */
    @Override
    public void resetIntermediaryFileWriterExecutor() {
        getIntermediaryFileExecutor().forEach(intermediaryFileWriter -> {
            if (!intermediaryFileWriter.getFileWriter().isOpened()) {
                intermediaryFileWriter.getFileWriter().init();
            }
        });
    }

    @Override
    public String getFileStorageName() {
        return cloudStorage.getName();
    }

    /**
     * The target shard comes from the wrapped migration.
     */
    @Override
    public Optional<String> targetShard() {
        return getMigration().targetShard();
    }
}

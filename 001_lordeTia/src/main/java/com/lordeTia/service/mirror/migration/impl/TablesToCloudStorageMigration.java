/*
 * Writes synchronized records into local intermediary files and uploads those files to cloud
 * storage instead of to database tables. Only the insert, upsert, delete, upload and naming parts
 * of a migration are implemented here; the rest goes to a placeholder delegate. The constructor
 * works out the cloud target prefix once from the sync, the file type, the shard and the tmp-mode
 * flag. Insert and delete lazily get a shared file-writer executor from a supplier that must be
 * set first, write rows through it, and upload a file once it passes its row limit. Upload calls
 * push every remaining file, and close shuts all writers and blocks any further use.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileService;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudFileName;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudFileNameTimestamp;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.MigrationAction;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.util.Assert;

public class TablesToCloudStorageMigration extends DelegatingMigration implements IntermediaryFileMigration {

    private final CloudStorage cloudStorage;
    private final TaskLogger taskLogger;
    /**
     * Set through setIntermediaryFileWriterExecutorSupplier; it must be set before the first
     * insert, delete or upload, or the lazy lookup fails with a NullPointerException.
     */
    private Supplier<IntermediaryFileWriterExecutor> intermediaryFileWriterExecutorSupplier;
    /**
     * Created on first use by getIntermediaryFileExecutor and set back to null by close.
     */
    private IntermediaryFileWriterExecutor intermediaryFileWriterExecutor;
    /**
     * Set only by close and never reset, so an instance cannot be reused once it is closed.
     */
    private boolean closed;
    private final SyncRunInterruptionChecker interruptionChecker;
    private final UpsertDataPreProcessor dataPreProcessor;
    private final Optional<String> shardName;
    private final IntermediaryFileService intermediaryFileService;
    private final String targetName;
    private final String targetNameDuringMigration;
    private final CloudFileName cloudFileName;
    private final MirrorColumn shardColumn;//for sync with rotation option TO_SINGLE_TABLE

    public TablesToCloudStorageMigration(
            CloudStorage cloudStorage,
            SyncRunInterruptionChecker interruptionChecker,
            TaskLogger taskLogger,
            IntermediaryFileService intermediaryFileService,
            CloudDataFileNaming cloudDataFileNaming,
            SynchronizationEntity sync,
            boolean syncToTmpTable,
            IntermediaryFileNaming.Type type,
            UpsertDataPreProcessor dataPreProcessor,
            Optional<String> shardName,
            AuditColumnsConfig auditColumnsConfig,
            LocalDirectory localDirectory) {

        //we implement only few methods of Migration
        super(new NotImplementedS3Migration(cloudStorage.getName()));
        this.cloudStorage = cloudStorage;
        this.interruptionChecker = interruptionChecker;
        this.taskLogger = taskLogger;
        this.intermediaryFileService = intermediaryFileService;
        this.dataPreProcessor = dataPreProcessor;
        this.shardName = shardName;
        // Every prefix lookup below uses this sync id, mirror table name and object type.
        var syncInfo = new CloudDataFileNaming.SyncInfo(
                sync.getId(),
                sync.getMirrorTableName(),
                sync.getSnowObject().getType());
        String filePrefix;
        // The file type picks the prefix: DELETED and ARCHIVED get their own prefixes, and any
        // other type, null included, falls back to the data prefix.
        if (type == IntermediaryFileNaming.Type.DELETED) {
            filePrefix = cloudDataFileNaming.getDeletedFilePrefix(syncInfo);
        } else if (type == IntermediaryFileNaming.Type.ARCHIVED) {
            filePrefix = cloudDataFileNaming.getArchivedFilePrefix(syncInfo);
        } else {
            filePrefix = cloudDataFileNaming.getDataFilePrefix(syncInfo);
        }

        // Builds each uploaded file's cloud name from the during-migration target and the
        // intermediary file, and is told whether a shard is part of the target.
        this.cloudFileName = new CloudFileNameTimestamp(shardName.isPresent());
        // With prefix "p/" and shard "s1" the target is "p/s1"; with no shard it is just "p/".
        this.targetName = filePrefix + shardName.orElse("");

        //during migration; each kind of file gets its own part of the tmp prefix, e.g. "tmp/deleted/"
        if (syncToTmpTable) {
            // The common prefix is cut off the type prefix and the rest is put under the tmp
            // prefix, so filePrefix must start with the common prefix; e.g. common "c/", type
            // "c/deleted/", tmp "c/tmp/", shard "s1" give "c/tmp/deleted/s1".
            targetNameDuringMigration = cloudDataFileNaming.getTmpFilePrefix(syncInfo)
                    + filePrefix.substring(cloudDataFileNaming.getCommonPrefix(syncInfo).length()) + shardName.orElse("");
        } else {
            targetNameDuringMigration = this.targetName;
        }

        // A shard audit column is picked only for the TO_SINGLE_TABLE rotation; any other rotation
        // leaves it null.
        if (sync.getRotation() == Rotation.TO_SINGLE_TABLE) {
            shardColumn = MirrorColumn.getShardNameAuditColumn(auditColumnsConfig);
        } else {
            shardColumn = null;
        }
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getTargetNameDuringMigration() {
        return targetNameDuringMigration;
    }

    @Override
    public String getTargetNameForUpsertDuringMigration() {
        // Upserts go to the same location as every other write during migration.
        return getTargetNameDuringMigration();
    }

    @Override
    public Counts insertRecords(
            String tableName,
            RecordList data,
            SysColumns sysColumns,
            UpsertContext upsertContext,
            UpsertConfig upsertConfig) {
        // The lookup creates the executor when needed, so this assert fails only if the supplier
        // returned null; the lookup itself throws once the migration is closed.
        Assert.notNull(getIntermediaryFileExecutor(), "Intermediary File Writer Executor has not been initialized!");
        // Checked before any file is touched, so an interrupted run writes no more rows.
        interruptionChecker.check();
        return getIntermediaryFileExecutor().callWithIntermediateFile((intermediaryFileWriter)-> {
            var intermediaryFile = intermediaryFileWriter.getIntermediaryFile();
            var fileWriter = intermediaryFileWriter.getFileWriter();
            // Records are processed with the caller's config before they are written, so the file
            // gets the processed values.
            dataPreProcessor.preProcess(upsertConfig, data);
            if (taskLogger.isTraceEnabled()) {
                taskLogger.logTrace("Writing %,d rows into %s", data.size(), fileWriter.getFile().getName(), this.getClass());
            }
            fileWriter.writeRows(tableName, data, MigrationAction.UPSERT);
            //files flush on close, no need to flush here
            var counts = Counts.newWithInsertedCount(data.size());
            intermediaryFile.incrementRowCount(counts.getTotalCount());
            // Past the row limit the file is uploaded, and the writer is re-initialized in
            // finally, even when the upload throws, so the next batch still has an open file.
            if (intermediaryFile.exceededMaxNumberOfRows()) {//upload and reset
                try {
                    uploadFile(intermediaryFileWriter);
                } finally {
                    fileWriter.init();
                }
            }
            return counts;
        });
    }

    @Override
    public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
        Assert.notNull(getIntermediaryFileExecutor(), "Intermediary File Writer Executor has not been initialized!");
        interruptionChecker.check();
        return getIntermediaryFileExecutor().callWithIntermediateFile((intermediaryFileWriter)-> {

            var intermediaryFile = intermediaryFileWriter.getIntermediaryFile();
            var fileWriter = intermediaryFileWriter.getFileWriter();

            // Deleted records are always processed with a fixed config rather than one from the
            // caller.
            dataPreProcessor.preProcess(UpsertConfig.TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_NOT_ALLOWED, data);

            //iterate data and write rows
            fileWriter.writeRows(tableName, data, MigrationAction.UPSERT);
            // Every row in the batch counts as deleted.
            var counts = Counts.newWithDeletedCount(data.size());
            intermediaryFile.incrementRowCount(counts.getTotalCount());

            if (intermediaryFile.exceededMaxNumberOfRows()) {//upload and reset
                try {
                    uploadFile(intermediaryFileWriter);
                } finally {
                    fileWriter.init();
                }
            }
            return counts;
        });
    }

    @Override
    public void uploadAndCopyInto(String tableName) {
        Assert.notNull(getIntermediaryFileExecutor(), "Intermediary File Writer Executor has not been initialized!");
        // Uploads each writer's file; a file that holds no rows is deleted locally without being
        // uploaded.
        getIntermediaryFileExecutor().forEach(this::uploadFile);
    }

    @Override
    public void upload() {
        // Same upload pass as uploadAndCopyInto, without the assertion.
        getIntermediaryFileExecutor().forEach(this::uploadFile);
    }

    /**
     * Closes the writer first so its buffered rows are on disk before the upload. In finally the
     * local file is deleted and the row count reset whether the upload succeeds or fails.
     */
    private UploadFileResult uploadFile(IntermediaryFileWriter intermediaryFileWriter) {
        var intermediaryFile = intermediaryFileWriter.getIntermediaryFile();
        try {
            intermediaryFileWriter.close();
            UploadResult uploadResult = null;
            if (intermediaryFile.getRowCount() > 0) {
                // Uploaded files are always named from the during-migration target, not the final
                // one.
                var fileNameInCloud = cloudFileName.create(getTargetNameDuringMigration(), intermediaryFile);
                taskLogger.log("Uploading a file '%s' to %s as '%s'",
                        intermediaryFile.getFileName(), getFileStorageName(), fileNameInCloud, this.getClass());

                uploadResult = cloudStorage.upload(
                        intermediaryFile.getFile().toPath(), intermediaryFile.getRowCount(), fileNameInCloud);
                taskLogger.log("Uploaded a file to %s: %s", getFileStorageName(), intermediaryFile.getFileName(), this.getClass());
            }
            // For an empty file the upload result is null and the row count is 0.
            return new UploadFileResult(uploadResult, intermediaryFile.getRowCount());
        } finally {
            intermediaryFileService.delete(intermediaryFile.getFile());
            intermediaryFile.resetRowCount();
        }
    }

    @Override
    public Counts upsertRecords(
            String tableName, RecordList records,
            SysColumns sysColumns, UpsertContext upsertContext,
            UpsertConfig upsertConfig) {
        // Upsert is the same as insert: the rows are written with the caller's config and counted
        // as inserted.
        return insertRecords(tableName, records, sysColumns, upsertContext, upsertConfig);
    }

    /**
     * Nothing is queried in cloud storage, so every row count is 0 and targetExists is always
     * true.
     */
    @Override
    public Long getNumberOfRows() {
        return 0L;
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
        return 0L;
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
        return 0L;
    }

    @Override
    public boolean targetExists() {
        return true;
    }

    @Override
    public synchronized void close() {
        // Set first, so any later executor lookup fails even while closing is still going on; both
        // methods are synchronized.
        this.closed = true;
        ExceptionUtils.runAllThrowFirst(
                "Failed to close intermediary file writers.",
                ()-> {
                    // If no executor was ever created, only the delegate has to be closed.
                    if (intermediaryFileWriterExecutor == null) {
                        super.close();
                        return;
                    }
                    try{
                        // If closing the writers throws, the delegate's close is skipped, but
                        // finally still clears the executor.
                        intermediaryFileWriterExecutor.closeAllWriters();
                        super.close();
                    } finally {
                        intermediaryFileWriterExecutor = null;
                    }
                });
    }

    @Override
    public boolean usesCopyInto() {
        return true;
    }

    @Override
    public synchronized void setIntermediaryFileWriterExecutorSupplier(Supplier<IntermediaryFileWriterExecutor> intermediaryFileWriterExecutorSupplier) {
        this.intermediaryFileWriterExecutorSupplier = intermediaryFileWriterExecutorSupplier;
    }

    //we initialize lazily only if needed
    private synchronized IntermediaryFileWriterExecutor getIntermediaryFileExecutor() {
        // Once closed, any use throws an IllegalStateException that names the target.
        Assert.state(!closed, ()-> "Intermediary file migration has already been closed: " + getTargetName());
        if (this.intermediaryFileWriterExecutor == null) {
            this.intermediaryFileWriterExecutor = this.intermediaryFileWriterExecutorSupplier.get();
        }
        return this.intermediaryFileWriterExecutor;
    }

    @Override
    public void resetIntermediaryFileWriterExecutor() {
        // Re-initializes writers that an upload left closed, so writing can go on after upload();
        // it also creates the executor if none exists yet.
        this.getIntermediaryFileExecutor().forEach((intermediaryFileWriter)->{
            if (!intermediaryFileWriter.getFileWriter().isOpened()) {
                intermediaryFileWriter.getFileWriter().init();
            }
        });
    }

    @Override
    public String getFileStorageName() {
        return cloudStorage.getName();
    }

    @Override
    public Optional<String> targetShard() {
        return shardName;
    }

    @Override
    public String getMigrationImplementationInfo() {
        return getClass().getSimpleName();
    }

    /**
     * Pairs the storage upload result, null for an empty file, with the number of rows the file
     * held.
     */
    private static class UploadFileResult {
        private final UploadResult uploadResult;
        private final long rowCount;
        public UploadFileResult(UploadResult uploadResult, long rowCount) {
            this.uploadResult = uploadResult;
            this.rowCount = rowCount;
        }
    }
}

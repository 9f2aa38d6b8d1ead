/*
 * Resumes an interrupted synchronization in two phases. First, local intermediary files of the
 * sync are uploaded to cloud storage. With a database target, the uploaded resume files are then
 * copied into the upsert table of the last leading source/target that has upsert resume state, and
 * the temporary tables are merged. The upload must finish first, because the copy phase lists the
 * cloud prefix that the upload has just filled. Upload file names come either from the data-file
 * naming or from numbered resume naming, depending on whether a database is used.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.impl.AuditColumnsEnhancer;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileInternal;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileService;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudFileNameTimestamp;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileName;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNamingInternal;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.impl.CsvFileColumns;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.resume.MergeAndDeleteTmpTables;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.hadoop.ParquetReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResumeDataLakeDatabase {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IntermediaryFileService intermediaryFileService;
    private final CloudStorage cloudStorage;
    private final MirrorDatabaseService mirrorDatabaseService;
    private final TaskLogger taskLogger;
    private final MergeAndDeleteTmpTables mergeAndDeleteTmpTables;
    private final MirrorAuditColumns mirrorAuditColumns;
    private final ReplicationConfig replicationConfig;
    private final CloudDataFileResumeNaming cloudDataFileResumeNaming;
    private final CloudDataFileNaming cloudDataFileNaming;
    private final IntermediaryFileConfig intermediaryFileConfig;
    private final CloudStorageConfig cloudStorageConfig;
    private final AuditColumnsConfig auditColumnsConfig;
    private final AuditColumnsEnhancer auditColumnsEnhancer;

    public ResumeDataLakeDatabase(
            IntermediaryFileService intermediaryFileService,
            CloudStorage cloudStorage,
            MirrorDatabaseService mirrorDatabaseService,
            TaskLogger taskLogger,
            MergeAndDeleteTmpTables mergeAndDeleteTmpTables,
            MirrorAuditColumns mirrorAuditColumns,
            ReplicationConfig replicationConfig,
            CloudDataFileResumeNaming cloudDataFileResumeNaming,
            CloudDataFileNaming cloudDataFileNaming,
            IntermediaryFileConfig intermediaryFileConfig,
            CloudStorageConfig cloudStorageConfig,
            AuditColumnsConfig auditColumnsConfig,
            AuditColumnsEnhancer auditColumnsEnhancer
    ) {
        this.auditColumnsEnhancer = auditColumnsEnhancer;
        this.intermediaryFileService = intermediaryFileService;
        this.cloudStorage = cloudStorage;
        this.mirrorDatabaseService = mirrorDatabaseService;
        this.taskLogger = taskLogger;
        this.mergeAndDeleteTmpTables = mergeAndDeleteTmpTables;
        this.mirrorAuditColumns = mirrorAuditColumns;
        this.replicationConfig = replicationConfig;
        this.cloudDataFileResumeNaming = cloudDataFileResumeNaming;
        this.cloudDataFileNaming = cloudDataFileNaming;
        this.intermediaryFileConfig = intermediaryFileConfig;
        this.cloudStorageConfig = cloudStorageConfig;
        this.auditColumnsConfig = auditColumnsConfig;
    }

    /**
     * Does nothing unless the sync start mode is RESUME_THE_LAST_SYNC.
     */
    public void resume(MirrorJobData jobData) {
        if (jobData.getSyncStart().getMode() != SyncStart.Mode.RESUME_THE_LAST_SYNC) {
            return;
        }
        uploadAllIntermediaryFilesToCloudStorage(jobData.getSyncId(), jobData.getSync());
        // Without a database the uploaded files stay in cloud storage under their data-file names,
        // and no copy or merge happens.
        if (!replicationConfig.usesDatabase()) {
            return;
        }
        // find the migration of the last source/target in the leading run that has an upsert resume state
        Migration migration = null;
        // Stops at the first entry without upsert resume state. For example, with states for A and
        // B but not C, B's migration is used. If the first entry lacks state, migration stays null
        // and nothing is copied.
        for (SourceAndTarget sourceAndTarget : jobData.getSourceAndTargetList()) {
            SourceAndTarget.Id sourceAndTargetId = sourceAndTarget.getId();
            if (!jobData.getReplicationResumeState().hasUpsertReplicationResumeState(sourceAndTargetId)) {
                break;
            }
            migration = sourceAndTarget.getMigration();
        }
        if (migration == null) {
            return;
        }
        Migration dataLakeDatabaseMigration = migration;
        // Each of the three extra columns is added only when it applies, and null is passed
        // otherwise. The shard name column is added only for TO_SINGLE_TABLE rotation. The
        // deleted-on column is added only when deletes go via intermediary files. The soft-delete
        // flag is added only if a delete config exists and the enhancer returns a value.
        MirrorColumns mirrorColumns = jobData.getMirrorColumns().getWithNewColumns(
                jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE
                        ? mirrorAuditColumns.getShardNameAuditColumn()
                        : null,
                jobData.usesDeleteViaIntermediaryFiles()
                        ? MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig)
                        : null,
                jobData.getOptions().getDeleteConfig() == null
                        ? null
                        : auditColumnsEnhancer.getSoftDeleteFlag(jobData.getOptions().getDeleteConfig()).orElse(null)
        );
        // columns are written in sorted order
        CsvFileColumns csvFileColumns = new CsvFileColumns(mirrorColumns.toImmutable(), FileWriter.ColumnOrder.SORTED, auditColumnsConfig);
        // Built once and reused for every file copied below.
        CopyIntoColumns copyIntoColumnsOfTable = new CopyIntoColumns(csvFileColumns.getColumns(), csvFileColumns.getColumnNames());
        // Each file under this sync's resume prefix is copied into the same upsert table. It is
        // deleted only after its copy returns, so a file whose copy throws stays in storage and is
        // listed again by a later resume.
        cloudStorage.withFiles(cloudDataFileResumeNaming.getCommonPrefix(jobData.getSyncId()), (filePath, fileUrl) -> {
            String tableName = dataLakeDatabaseMigration.getTargetNameForUpsertDuringMigration();
            taskLogger.log("Copying data from '{}' to '{}'.", filePath, tableName, getClass());
            mirrorDatabaseService.copyIntoFromSingleFile(fileUrl, tableName, copyIntoColumnsOfTable);
            taskLogger.log("Finished copying data from '{}' to '{}'.", filePath, tableName, getClass());
            cloudStorage.delete(filePath, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
        });
        // Runs after all files are copied, so the merge sees the complete data.
        mergeAndDeleteTmpTables.mergeTmpTablesIntoTargetTableAndDeleteAllData(jobData);
    }

    /**
     * Uploads every file in the temporary directory that belongs to syncId, then deletes it
     * locally. Any failure is rethrown as LordeTiaException.
     */
    private void uploadAllIntermediaryFilesToCloudStorage(Long syncId, SynchronizationEntity sync) {
        // A single naming instance is shared by every file uploaded in the non-database branch.
        CloudFileNameTimestamp cloudFileName = new CloudFileNameTimestamp(false);
        final File tmpDir = intermediaryFileService.getIntermediaryFileConfig().getTemporaryDir().toFile();
        // Holders let the lambda below update counters while their references stay effectively
        // final.
        ObjectHolder<Integer> processedFilesCount = new ObjectHolder<>(0);
        try {
            // Returning here skips the final summary log, because the return happens inside the
            // try.
            if (!tmpDir.exists()) {
                logger.debug("Not uploading any intermediary files: '{}' directory does not exist.", tmpDir.getAbsolutePath());
                return;
            }
            IntermediaryFileNaming intermediaryFileNaming = new IntermediaryFileNamingInternal();
            // Filled lazily from cloud storage on the first database-mode file, then incremented
            // per file. If storage already holds resume files numbered up to 3, uploads get 4, 5,
            // and so on. With no files it starts at -1, so the first upload gets 0.
            ObjectHolder<Integer> maxResumeFileNumber = new ObjectHolder<>();
            // The try-with-resources closes the directory stream that Files.list opens.
            try (Stream<Path> filesStream = Files.list(tmpDir.toPath())) {
                filesStream.forEach(intermediaryFilePath -> {
                    File intermediaryFile = intermediaryFilePath.toFile();
                    // The directory is shared by all syncs, so files of other syncs are left
                    // untouched.
                    if (!intermediaryFileNaming.belongsToSync(intermediaryFile, syncId)) {
                        return;
                    }
                    // The listing is lazy, so an entry may have disappeared before it is processed
                    // here.
                    if (!intermediaryFile.exists()) {
                        return;
                    }

                    // Stays 0 in database mode, and in the other mode if counting fails before
                    // assignment.
                    long rowCount = 0;
                    final String fileNameInCloud;
                    IntermediaryFileName intermediaryFileName = IntermediaryFileName.parse(intermediaryFile.getName());
                    // Non-database naming: the sync's data-file prefix, followed by the shard and
                    // a dash when the file name has one (shard s1 gives prefix + "s1-").
                    if (!replicationConfig.usesDatabase()) {
                        CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());
                        String dataFilePrefix = cloudDataFileNaming.getDataFilePrefix(syncInfo)
                                + intermediaryFileName.shard().map(it -> it + "-").orElse("");
                        File tempDirForIntermediaryFiles = intermediaryFileConfig.getTemporaryDir().toFile();
                        IntermediaryFile imf = new IntermediaryFileInternal(
                                tempDirForIntermediaryFiles,
                                intermediaryFileName,
                                cloudStorageConfig.getFileMaxRows());
                        // The cloud name is created before the row count is added to imf below.
                        fileNameInCloud = cloudFileName.create(dataFilePrefix, imf);
                        try {
                            boolean usesParquet = sync.getSnowObject().getDataFormat() == DataFormat.PARQUET_FILES;
                            if (usesParquet) {
                                rowCount = new ParquetReader().countRows(intermediaryFile.toPath());
                            } else {
                                rowCount = FileSystemUtils.countRowsInGzippedFile(intermediaryFile);
                                // One line is excluded from the gzipped file's count without going
                                // below zero: 101 lines give 100, and 0 stays 0.
                                rowCount = rowCount >= 1 ? rowCount - 1 : rowCount;
                            }
                            imf.incrementRowCount(rowCount);
                        } catch (Exception e) {
                            taskLogger.logError("Failed to count lines in file: %s", e.getMessage(), getClass());
                            taskLogger.logStackTrace(e);
                        }
                    } else {
                        if (maxResumeFileNumber.getValue() == null) {
                            maxResumeFileNumber.setValue(findMaxResumeFileNumberInCloudStorage(syncId, cloudDataFileResumeNaming));
                        }
                        maxResumeFileNumber.setValue(maxResumeFileNumber.getValue() + 1);
                        fileNameInCloud = cloudDataFileResumeNaming.getName(syncId, intermediaryFileName.shard(), maxResumeFileNumber.getValue());
                    }
                    taskLogger.log("Uploading a file '{}' to {}: {}, rows={}", intermediaryFilePath.getFileName(), cloudStorage.getName(), fileNameInCloud, rowCount, getClass());
                    // The row count is passed to the upload, and the local file is deleted only
                    // after the upload returns.
                    cloudStorage.upload(intermediaryFilePath, rowCount, fileNameInCloud);
                    taskLogger.log("File uploaded ({}).", fileNameInCloud, getClass());
                    // Only files whose local delete succeeds are counted as processed.
                    if (intermediaryFileService.delete(intermediaryFile)) {
                        processedFilesCount.setValue(processedFilesCount.getValue() + 1);
                        taskLogger.log("Uploaded intermediary file to %s and deleted it from local filesystem: %s", cloudStorage.getName(), intermediaryFile.getName(), getClass());
                    }
                });
            }
        } catch (Exception e) {
            throw new LordeTiaException("Failed to resume a synchronization.", e);
        }
        taskLogger.log("Finished uploading intermediary files to %s. Files processed: %s", cloudStorage.getName(), processedFilesCount.getValue(), getClass());
    }

    /**
     * Scans the sync's resume prefix and returns the highest number parsed from the file paths, or
     * -1 when there are no files.
     */
    private Integer findMaxResumeFileNumberInCloudStorage(Long syncId, CloudDataFileResumeNaming cloudDataFileResumeNaming) {
        ObjectHolder<Integer> maxResumeFileNumber = new ObjectHolder<>(-1);
        cloudStorage.withFiles(cloudDataFileResumeNaming.getCommonPrefix(syncId), (filePath, fileUrl) -> {
            int resumeNumber = cloudDataFileResumeNaming.getNumber(filePath);
            if (resumeNumber > maxResumeFileNumber.getValue()) {
                maxResumeFileNumber.setValue(resumeNumber);
            }
        });
        return maxResumeFileNumber.getValue();
    }

}

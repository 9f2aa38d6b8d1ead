/*
 * Keeps mirrored attachment files in target storage and their metadata rows in one mirror table in
 * step when attachments are created, updated or deleted. Each operation looks up the mirror
 * database service by the sync's mirror DB id. Create and update first assert that the sync has
 * exactly one mirror table. Creation and update take the job's duplicate-name lock, keyed by
 * object names, for their name and file work, and reserve candidate names in the pending registry.
 * Both then drop the current thread's reservations in a finally block. Creation inserts rows,
 * stores the files, updates the rows and removes the rows whose files were not saved. Update moves
 * files when an object name or file name changed, then writes the new metadata.
 */
package com.lordeTia.service.mirror.attachment;

import com.google.common.collect.Maps;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.ExistingAndNonExistingRecordLists;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.AttachmentMetadataRow;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.util.FileSystemUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * Marked primary, so Spring picks this bean when several candidates of the same injected type
 * exist and no qualifier is given.
 */
@Service("mirrorAttachmentService")
@Primary
public class MirrorAttachmentServiceImpl extends AbstractMirrorAttachmentService {

    /**
     * Resolves a wrapper, and through it a database service, from a mirror DB id on every call
     * rather than holding one service.
     */
    private final MirrorDatabases mirrorDatabases;
    /**
     * Wraps the cleanup delete of failed inserts under a named token.
     */
    private final SafeGuard safeGuard;

    public MirrorAttachmentServiceImpl(final TaskLogger taskLogger,
                                       final MirrorJobDataHolder mirrorJobDataHolder,
                                       final AuditColumnsConfig auditColumnsConfig,
                                       final MirrorDatabases mirrorDatabases,
                                       final AttachmentFileName attachmentFileName,
                                       final SafeGuard safeGuard,
                                       final AttachmentLogger attachmentLogger) {
        super(taskLogger, mirrorJobDataHolder, auditColumnsConfig, attachmentFileName, attachmentLogger);
        this.mirrorDatabases = mirrorDatabases;
        this.safeGuard = safeGuard;
    }

    @Override
    public Set<String> getExistingSysIds(final SynchronizationEntity sync,
                                         final RecordList data,
                                         final SysColumns sysColumns) {
        // Spring's Assert throws IllegalArgumentException when the sync has zero or several mirror
        // tables, before any database lookup.
        Assert.isTrue(sync.getMirrorTables().size() == 1, "Only one mirror table expected.");

        return mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId())
                .getMirrorDatabaseService()
                .getExistingSysIds(sync.getMirrorTables().getFirst().getName(), data, sysColumns);
    }

    @Override
    public Counts createAttachments(final SynchronizationEntity sync,
                                    final RecordList metaData,
                                    final TargetStorage targetStorage,
                                    final AttachmentTmpDirectory attachmentTmpDirectory,
                                    final AttachmentNames attachmentNames,
                                    final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                                    final UpsertContext upsertContext) {
        // Empty metadata returns before the try block, so the database, storage and pending
        // registry are not touched.
        if (metaData.isEmpty()) {
            return Counts.ZERO;
        }

        try {
            Assert.isTrue(sync.getMirrorTables().size() == 1, "Only one mirror table expected.");

            // These object names are the keys passed to the duplicate-name lock below.
            final Set<String> objectNames = metaData.getValuesOfColumnsAsSet("object_name");

            final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId())
                    .getMirrorDatabaseService();

            // Only the preparation of the rows to insert runs under the lock; the insert, file
            // writes and updates that follow run after the lock call returns.
            final RecordList recordsToInsert = mirrorJobDataHolder.get().getAttachmentDuplicateNameLock().doWithLock(
                    objectNames,
                    () -> prepareForCreationAttachmentsInternal(metaData, targetStorage, attachmentTmpDirectory,
                            attachmentNames, pendingAttachmentFileNameRegistry));

            // Rows go in before any file is written, built with a fresh UpsertContext from the
            // skip-failing-records option; the caller's upsertContext goes to
            // createAttachmentsInternal instead.
            mirrorDatabaseService.insertRecords(
                    sync.getMirrorTables().getFirst().getName(),
                    recordsToInsert,
                    SysColumns.getDefault(),
                    new UpsertContext(mirrorJobDataHolder.get().getOptions().getSkipFailingRecords()),
                    DeleteConfig.getHardDelete(),
                    UpsertConfig.withTruncationDisabledAndCheckUpdates(mirrorJobDataHolder.get().getOptions().isCheckUpdated(), true, true));

            // The returned rows are compared below with recordsToInsert, and any sys_id missing
            // from them is treated as a failed save.
            final RecordList recordsInserted = createAttachmentsInternal(metaData, targetStorage, attachmentTmpDirectory,
                    attachmentNames, upsertContext);

            // Update the rows of the stored attachments with their metadata
            mirrorDatabaseService.updateRecords(
                    sync.getMirrorTables().getFirst().getName(),
                    recordsInserted,
                    SysColumns.getDefault(),
                    new UpsertContext(mirrorJobDataHolder.get().getOptions().getSkipFailingRecords()),
                    DeleteConfig.getHardDelete(),
                    UpsertConfig.withTruncationDisabledAndCheckUpdates(mirrorJobDataHolder.get().getOptions().isCheckUpdated(), true, true));

            // Delete records of failed saves
            if (recordsToInsert.size() > recordsInserted.size()) {
                // Splits recordsToInsert by whether its sys_id is among the saved ones; the
                // non-existing part is the rows without a stored file. Example: 5 prepared and 3
                // saved leaves 2 rows to delete.
                final ExistingAndNonExistingRecordLists toDelete = recordsToInsert.getSeparateExistingAndNonExisting(
                        "sys_id",
                        recordsInserted.getValuesOfColumnsAsSet("sys_id"),
                        Set.of()
                );

                // The hard delete of those rows runs through the guard's run call with
                // DELETE_FAILED_INSERT_ATTACHMENTS for this sync.
                safeGuard.with(sync, SafeGuardToken.DELETE_FAILED_INSERT_ATTACHMENTS)
                        .run(() -> mirrorDatabaseService.deleteRecords(
                                sync.getMirrorTables().getFirst().getName(),
                                null,
                                toDelete.getNonExisting(),
                                SysColumns.getDefault(),
                                DeleteConfig.getHardDelete()
                        ));
            }

            // Counts only the saved rows, so a partial failure reports fewer inserts than rows
            // prepared.
            return Counts.newWithInsertedCount(recordsInserted.size());
        } finally {
            // Reservations are checked across all threads, so leaving them in place after an
            // exception would keep other threads from using those names.
            pendingAttachmentFileNameRegistry.clearThread();
        }
    }

    @Override
    public Counts updateAttachments(final SynchronizationEntity sync,
                                    final RecordList metaData,
                                    final TargetStorage targetStorage,
                                    final AttachmentTmpDirectory attachmentTmpDirectory,
                                    final AttachmentNames attachmentNames,
                                    final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry) {
        // As in creation, empty metadata returns zero counts before any lookup or lock.
        if (metaData.isEmpty()) {
            return Counts.ZERO;
        }

        Assert.isTrue(sync.getMirrorTables().size() == 1, "Only one mirror table expected.");

        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId())
                .getMirrorDatabaseService();

        final String mirrorTableName = sync.getMirrorTables().getFirst().getName();
        // The set returned here gets the stored object names added next, so the lock keys cover
        // both the new and the old directories.
        final Set<String> objectNames = metaData.getValuesOfColumnsAsSet("object_name");

        // This first read serves only to collect the stored object names for the lock keys.
        final List<AttachmentDto> attachmentDtos = mirrorDatabaseService.getAttachments(
                mirrorTableName,
                "sys_id",
                metaData.getValuesOfColumnsAsList("sys_id"));

        for (final AttachmentDto attachmentDto : attachmentDtos) {
            objectNames.add(attachmentDto.getObjectName());
        }

        // From here on the whole update runs under the lock for the old and new object names
        // together.
        return mirrorJobDataHolder.get().getAttachmentDuplicateNameLock().doWithLock(objectNames, () -> {
            try {
                // The stored rows are read again now that the lock is held, and this read is the
                // one used for every decision below.
                final List<AttachmentDto> attachmentDtosList = mirrorDatabaseService.getAttachments(
                        mirrorTableName,
                        "sys_id",
                        metaData.getValuesOfColumnsAsList("sys_id"));

                // Stored rows keyed by sys_id; an incoming sys_id with no stored row stays absent
                // and is logged and skipped in the second pass.
                final Map<String, AttachmentDto> attachmentsDB = Maps.newHashMapWithExpectedSize(metaData.size());

                for (final AttachmentDto attachmentDto : attachmentDtosList) {
                    attachmentsDB.put(attachmentDto.getSysId(), attachmentDto);
                }

                final Map<String, AttachmentMetadataRow> attachmentMetaDataRows =
                        Maps.newHashMapWithExpectedSize(metaData.size());
                // Wraps each incoming row with the temp directory; if metaData holds the same
                // sys_id twice, the later row replaces the earlier one.
                for (final RecordRow row : metaData) {
                    final AttachmentMetadataRow attachmentMetadataRow = new AttachmentMetadataRow(row, attachmentTmpDirectory);
                    attachmentMetaDataRows.put(attachmentMetadataRow.getSysId(), attachmentMetadataRow);
                }

                // First pass: for each row whose stored object name differs from the incoming one
                // (null-aware), the record's attachments are moved to the new directory. The
                // rename also updates attachmentsDB in place, so the second pass builds paths from
                // the new location.
                for (final Map.Entry<String, AttachmentMetadataRow> e : attachmentMetaDataRows.entrySet()) {
                    final String attachmentSysId = e.getKey();
                    final AttachmentMetadataRow attachmentMetadataRow = e.getValue();

                    final AttachmentDto attachmentDB = attachmentsDB.get(attachmentSysId);
                    if (attachmentDB != null
                            && !ObjectUtils.nullSafeEquals(attachmentDB.getObjectName(), attachmentMetadataRow.getObjectName())) {
                        // The object name changed, move the files of the record to the new directory
                        renameOldObjectNamesAndMoveFiles(
                                sync.getMirrorDbId(),
                                attachmentsDB,
                                mirrorTableName,
                                attachmentMetadataRow,
                                attachmentDB.getObjectName(),
                                targetStorage,
                                attachmentNames,
                                pendingAttachmentFileNameRegistry);
                    }
                }

                // Second pass: handles the file name of each row that has a stored match and
                // counts it.
                int updated = 0;
                for (final AttachmentMetadataRow attachmentMetadataRow : attachmentMetaDataRows.values()) {
                    final AttachmentDto attachmentDb = attachmentsDB.get(attachmentMetadataRow.getSysId());
                    if (attachmentDb == null) {
                        taskLogger.log("Attachment '%s' not found in mirror DB.",
                                attachmentMetadataRow.getSysId(),
                                getClass());
                        continue;
                    }

                    updateAttachmentsInternal(
                            attachmentMetadataRow,
                            attachmentDb,
                            pendingAttachmentFileNameRegistry,
                            targetStorage,
                            attachmentNames);

                    ++updated;
                }

                // Update the metadata table
                mirrorDatabaseService.updateRecords(mirrorTableName,
                        metaData,
                        SysColumns.getDefault(),
                        new UpsertContext(mirrorJobDataHolder.get().getOptions().getSkipFailingRecords()),
                        DeleteConfig.getHardDelete(),
                        mirrorJobDataHolder.get().getUpsertConfig());

                // Before this return the full metaData, including rows with no stored match, has
                // been written to the table with the job's upsert config. The count covers only
                // rows that had a stored match.
                return Counts.newWithUpdatedCount(updated);
            } finally {
                // Runs inside the locked block, so the reservations made during renames and moves
                // are dropped before the lock call returns.
                pendingAttachmentFileNameRegistry.clearThread();
            }
        });
    }

    /**
     * Handles one stored attachment: the downloaded temp file is deleted, and the stored file is
     * moved only when the name counts as renamed; otherwise the row takes the stored file name.
     */
    private void updateAttachmentsInternal(final AttachmentMetadataRow attachmentSn,
                                           final AttachmentDto attachmentDb,
                                           final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                                           final TargetStorage targetStorage,
                                           final AttachmentNames attachmentNames) {
        String newFileName = FileSystemUtils.sanitizeFilename(attachmentSn.getFileName());
        final String newDirPath = FileSystemUtils.sanitizeFilename(attachmentSn.getObjectName());
        final String sanitizedSysId = FileSystemUtils.sanitizeFilename(attachmentSn.getSysId());

        // The old location comes from attachmentDb, which the rename pass may already have pointed
        // at the new directory and file name.
        final String oldDirPath = FileSystemUtils.sanitizeFilename(attachmentDb.getObjectName());
        final Path oldFile = Path.of(oldDirPath)
                .resolve(FileSystemUtils.sanitizeFilename(preProcessFileName(attachmentDb, attachmentNames)));

        attachmentSn.getGzippedFile()
                .delete(); // Remove tmp file for downloaded attachment, We won't need it. We already have the file and just need to move it.

        // When renamed, the sanitized requested name is passed to getNewFileName, which may return
        // another name. Whatever name it returns is written back into the row.
        if (attachmentFileName.isRenamedInServiceNow(newFileName, attachmentDb.getFileName(), attachmentDb.getSysId())) {
            final Path newFilePath = getNewFileName(Path.of(newDirPath).resolve(newFileName),
                    sanitizedSysId,
                    pendingAttachmentFileNameRegistry,
                    targetStorage,
                    attachmentNames);
            newFileName = newFilePath.getFileName().toString();
            attachmentSn.setFileName(newFileName);

            // Move previous file to new name
            final Path targetFile = Path.of(newDirPath).resolve(preProcessFileName(attachmentSn, attachmentNames));

            final TargetStorage.MoveFileResult moveFileResult = targetStorage.moveFile(oldFile, targetFile);
            // A missing source only logs a warning and the update continues; no other move result
            // is checked.
            if (moveFileResult == TargetStorage.MoveFileResult.SOURCE_DOES_NOT_EXIST) {
                taskLogger.logWarning("File '%s' was renamed but does not exist in LordeTia.", oldFile, getClass());
            }

        } else {
            // Not renamed: the row keeps the stored file name, and no file is moved.
            attachmentSn.setFileName(attachmentDb.getFileName());
        }

        final MirrorColumns columns = MirrorColumns.getAttachmentDefinitionColumns().getCopy();
        columns.add(MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig));

    }

    @Override
    public Counts deleteAttachmentsById(final List<String> ids, final Long mirrorDbId, final String mirrorTableName,
                                        final TargetStorage targetStorage, final AttachmentNames attachmentNames) {
        // An empty id list returns zero counts without any database lookup.
        if (ids.isEmpty()) {
            return Counts.newWithZeros();
        }

        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();

        final MirrorColumns columns = new MirrorColumns();
        columns.add(MirrorColumn.getIdColumnDefinition());

        // One-column rows holding only each sys_id, used as keys for the hard delete below.
        final RecordList recordRows = new RecordList(columns);
        ids.stream()
                .map(id -> new RecordRow(MirrorColumn.getSysIdColumn(), id))
                .forEach(recordRows::add);

        // Only ids that have a stored row yield a file path; the others still reach the record
        // delete.
        final List<AttachmentDto> attachments = mirrorDatabaseService.getAttachments(
                mirrorTableName,
                MirrorColumn.getSysIdColumn(),
                ids);

        int filesDeleted = 0;
        final List<Path> dirs = new ArrayList<>();
        for (final AttachmentDto attachment : attachments) {
            // Directory and file are both sanitized and built with the naming strategy, as when
            // they were written.
            final Path dir = Path.of(FileSystemUtils.sanitizeFilename(attachment.getObjectName()));
            final String file = FileSystemUtils.sanitizeFilename(attachmentNames.preProcess(attachment.getFileName(), attachment.getSysId()));

            // Counts a file only when storage reports it deleted.
            if (targetStorage.delete(dir.resolve(file))) {
                ++filesDeleted;
            }

            dirs.add(dir);
        }

        // Directories are checked only after all files are gone, so a directory shared by several
        // attachments goes once it is empty. Repeated entries in dirs just repeat the check.
        dirs.forEach(targetStorage::deleteDirectoryIfEmpty);

        // Records are hard-deleted whether or not their files were removed. The result is the
        // smaller count, so 2 files and 3 records report 2.
        final long recordsDeleted = mirrorDatabaseService.deleteRecords(
                mirrorTableName,
                null,
                recordRows,
                SysColumns.getDefault(),
                DeleteConfig.getHardDelete());

        // Catch any problem when deleting a file without deleting the records
        return Counts.newWithDeletedCount(Math.min(filesDeleted, recordsDeleted));
    }

    /**
     * Moves all the attachments of the record to a new folder named after the new object name.
     */
    private void renameOldObjectNamesAndMoveFiles(final Long mirrorDbId,
                                                  final Map<String, AttachmentDto> attachmentsInDb,
                                                  final String mirrorTableName,
                                                  final AttachmentMetadataRow attachmentMetadataRow,
                                                  final String oldAttachmentObjectName,
                                                  final TargetStorage targetStorage,
                                                  final AttachmentNames attachmentNames,
                                                  final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry) {
        // If storage is set to check first and the old directory is absent, the method returns
        // early. Nothing is then moved and no column is updated.
        final Path oldDir = Path.of(FileSystemUtils.sanitizeFilename(oldAttachmentObjectName));
        if (targetStorage.config().checkIfExistsBeforeMoving() && !targetStorage.exists(oldDir)) {
            return;
        }

        final MirrorDatabaseService mirrorDatabaseService = this.mirrorDatabases.findByMirrorDbId(mirrorDbId)
                .getMirrorDatabaseService();
        // Attachments are gathered by the record's table_sys_id, so every attachment of that
        // record moves, not only the row that triggered the rename.
        final String newObjectId = attachmentMetadataRow.getMirroredTableSysId();
        final String newObjectName = FileSystemUtils.sanitizeFilename(attachmentMetadataRow.getObjectName());

        final List<AttachmentDto> attachmentsFromDbToMove = mirrorDatabaseService.getAttachments(
                mirrorTableName,
                "table_sys_id",
                newObjectId);

        final Path newDirPath = Path.of(newObjectName);

        taskLogger.log("Renaming directory '{}' to '{}'. It contains {} attachments.",
                oldAttachmentObjectName,
                newObjectName,
                attachmentsFromDbToMove.size(),
                getClass());

        // Move all the attachments
        for (final AttachmentDto attachmentFromDbToMove : attachmentsFromDbToMove) {
            // Current location of the file
            final Path oldFile = oldDir.resolve(FileSystemUtils.sanitizeFilename(attachmentNames.preProcess(attachmentFromDbToMove.getFileName(), attachmentFromDbToMove.getSysId())));

            // Rows whose stored object name already sanitizes to the new name are left in place.
            if (!newObjectName.equals(FileSystemUtils.sanitizeFilename(attachmentFromDbToMove.getObjectName()))) {
                // This is what the file name could potentially be
                final String sysId = attachmentFromDbToMove.getSysId();
                // The candidate is the stored file name inside the new directory; the returned
                // name may differ, and only that returned name is stored and used.
                final Path newFile = attachmentFileName.getNewFileName(
                        newDirPath.resolve(attachmentFromDbToMove.getFileName()),
                        sysId,
                        targetStorage,
                        pendingAttachmentFileNameRegistry,
                        attachmentNames.fileNamingStrategy());

                final String newFileName = newFile.getFileName().toString();

                // Both columns are updated before the file moves, so if the source is missing the
                // rows still point at the new location.
                mirrorDatabaseService.updateColumnValue(
                        mirrorTableName,
                        "object_name",
                        newObjectName,
                        "sys_id",
                        attachmentFromDbToMove.getSysId());

                mirrorDatabaseService.updateColumnValue(
                        mirrorTableName,
                        "file_name",
                        newFileName,
                        "sys_id",
                        attachmentFromDbToMove.getSysId());

                // The target uses the naming-strategy form of the new name, matching how oldFile
                // was built.
                final Path targetFile = newDirPath.resolve(attachmentNames.preProcess(newFileName, attachmentFromDbToMove.getSysId()));
                final TargetStorage.MoveFileResult moveFileResult = targetStorage.moveFile(oldFile, targetFile);
                if (moveFileResult == TargetStorage.MoveFileResult.SOURCE_DOES_NOT_EXIST) {
                    taskLogger.logWarning("File '%s' was renamed but does not exist in LordeTia.", oldFile, getClass());
                }

                // Keeps the caller's map in line with the database so that later steps see the new
                // object name and file name.
                final AttachmentDto attachmentInDb = attachmentsInDb.get(attachmentFromDbToMove.getSysId());
                // Only entries present in the caller's map change; attachments of the record
                // outside this batch are updated in the database alone.
                if (attachmentInDb != null && Objects.equals(attachmentFromDbToMove.getSysId(), attachmentInDb.getSysId())) {
                    attachmentInDb.setObjectName(newObjectName);
                    attachmentInDb.setFileName(newFileName);
                }
            }
        }

        // Delete old directory if it is empty
        targetStorage.deleteDirectoryIfEmpty(oldDir);
    }

    @Override
    public boolean supports(final Object type) {
        // Pattern matching gives false for null or any non-enum object, and a type outside
        // ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET is also rejected.
        return type instanceof SnowEntityDefinitionType snowEntityDefinitionType
                && SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(snowEntityDefinitionType);
    }

}

/*
 * Copies downloaded attachments into target storage in two phases that share state.
 * prepareForCreationAttachmentsInternal marks each metadata row in progress and picks a unique
 * target file name for it. createAttachmentsInternal copies the gzipped temp file of each row
 * still in progress into a directory named after the object, then clears the flag. Both phases
 * wrap the same RecordRow in a fresh AttachmentMetadataRow, so the flag set in the first phase
 * decides which rows the second one handles. A failed copy is classified as encrypted or not,
 * logged, and counted in the upsert context when encrypted.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.AttachmentMetadataRow;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.EncryptedAttachment;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.util.FileSystemUtils;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMirrorAttachmentService implements MirrorAttachmentService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    protected final TaskLogger taskLogger;
    protected final MirrorJobDataHolder mirrorJobDataHolder;
    protected final AuditColumnsConfig auditColumnsConfig;
    protected final AttachmentFileName attachmentFileName;

    protected final AttachmentLogger attachmentLogger;

    public AbstractMirrorAttachmentService(TaskLogger taskLogger,
                                           MirrorJobDataHolder mirrorJobDataHolder,
                                           AuditColumnsConfig auditColumnsConfig,
                                           AttachmentFileName attachmentFileName,
                                           AttachmentLogger attachmentLogger) {
        this.taskLogger = taskLogger;
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.auditColumnsConfig = auditColumnsConfig;
        this.attachmentFileName = attachmentFileName;
        this.attachmentLogger = attachmentLogger;
    }

    @Override
    public Counts createAttachments(SynchronizationEntity sync,
                                    RecordList metaData,
                                    TargetStorage targetStorage,
                                    AttachmentTmpDirectory attachmentTmpDirectory,
                                    AttachmentNames attachmentNames,
                                    PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                                    UpsertContext upsertContext) {
        // Only the copy phase runs here, so the returned count is the number of rows actually
        // copied, not the number supplied.
        RecordList recordsToInsert = createAttachmentsInternal(metaData,
                targetStorage,
                attachmentTmpDirectory,
                attachmentNames,
                upsertContext);

        return Counts.newWithInsertedCount(recordsToInsert.size());
    }

    protected RecordList prepareForCreationAttachmentsInternal(RecordList metaData,
                                                               TargetStorage targetStorage,
                                                               AttachmentTmpDirectory attachmentTmpDirectory,
                                                               AttachmentNames attachmentNames,
                                                               PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry) {
        RecordList recordsToInsert = new RecordList(MirrorColumns.getAttachmentDefinitionColumns());

        for (RecordRow metaDataRow : metaData) {
            // Null rows are skipped without logging.
            if (metaDataRow != null) {
                AttachmentMetadataRow attachmentMetadataRow = new AttachmentMetadataRow(metaDataRow, attachmentTmpDirectory);
                // The flag is set before preparation so that a failure can clear it again, which
                // keeps the row out of createAttachmentsInternal.
                attachmentMetadataRow.setInProgress();

                try {
                    prepareForCreation(attachmentMetadataRow, targetStorage, pendingAttachmentFileNameRegistry, attachmentNames);

                    recordsToInsert.add(metaDataRow);
                } catch (Exception e) {
                    // Any exception drops only this row; the loop goes on with the next one.
                    taskLogger.logWarning("Failed to process attachment. SysId={}, Name={}",
                            attachmentMetadataRow.getSysId(),
                            attachmentMetadataRow.getFileName(),
                            getClass());
                    taskLogger.logStackTrace(e);
                    attachmentMetadataRow.setNotInProgress();
                }
            }
        }

        return recordsToInsert;
    }

    protected RecordList createAttachmentsInternal(RecordList metaData,
                                                   TargetStorage targetStorage,
                                                   AttachmentTmpDirectory attachmentTmpDirectory,
                                                   AttachmentNames attachmentNames,
                                                   UpsertContext upsertContext) {
        // Unlike the preparation phase, this result keeps the column set of metaData.
        RecordList records = new RecordList(metaData.getColumns());

        for (RecordRow metaDataRow : metaData) {
            if (metaDataRow != null) {
                AttachmentMetadataRow attachmentMetadataRow = new AttachmentMetadataRow(metaDataRow, attachmentTmpDirectory);
                // Rows whose preparation failed, or that were already copied, are no longer in
                // progress and are skipped.
                if (!attachmentMetadataRow.isInProgress()) {
                    continue;
                }
                boolean inserted = createAttachmentInternal(attachmentMetadataRow, targetStorage, attachmentNames, upsertContext);

                // A failed copy leaves the row marked in progress and out of the result.
                if (inserted) {
                    records.add(metaDataRow);
                    attachmentMetadataRow.setNotInProgress();
                }
            }
        }

        return records;
    }

    private boolean createAttachmentInternal(AttachmentMetadataRow newAttachment,
                                             TargetStorage targetStorage,
                                             AttachmentNames attachmentNames,
                                             UpsertContext upsertContext) {
        // The object directory is derived exactly as in prepareForCreation, so both phases use the
        // same directory.
        String newObjectName = FileSystemUtils.sanitizeFilename(newAttachment.getObjectName());
        Path newDir = Path.of(newObjectName);
        targetStorage.createDirectoryIfDoesNotExist(newDir);

        try {
            // The file name stored on the row during preparation is passed through
            // attachmentNames.preProcess with the sys_id before use.
            Path destFile = newDir.resolve(preProcessFileName(newAttachment, attachmentNames));

            targetStorage.copy(newAttachment.getGzippedFile().toPath(),
                    destFile,
                    TargetStorage.Compressed.fromBoolean(newAttachment.isCompressed()));
        } catch (Exception e) {
            // Encryption is checked only after a failed copy; if the check itself throws, the
            // attachment counts as not encrypted.
            boolean isEncrypted;
            try {
                isEncrypted = new EncryptedAttachment().isEncrypted(newAttachment.getGzippedFile().toPath());
            } catch (Exception ex) {
                logger.trace("Failed to check if an attachment is encrypted.", ex);
                isEncrypted = false;
            }

            // Encrypted files are counted in upsertContext and logged at warn, with the stack
            // trace only at trace level; any other failure becomes a task-level error.
            if (isEncrypted) {
                upsertContext.incrementFailedEncryptedAttachments(1);
                logger.warn("Failed to unGzip an attachment because it is encrypted.");
                logger.trace("Failed to unGzip an attachment because it is encrypted.", e);
            } else {
                taskLogger.logError("Failed to unGzip attachment %s (%s)",
                        preProcessFileName(newAttachment, attachmentNames),
                        newAttachment.getSysId(),
                        getClass());

            }

            // Both failure kinds are recorded in the attachment logger.
            attachmentLogger.ungzipFailed(newAttachment.getSysId(), newAttachment.getGzippedFile());

            return false;
        } finally {
            // Deletion of the temp file is attempted after both success and failure.
            FileUtils.deleteQuietly(newAttachment.getGzippedFile());
        }

        return true;
    }

    protected void prepareForCreation(AttachmentMetadataRow newAttachment,
                                      TargetStorage targetStorage,
                                      PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                                      AttachmentNames attachmentNames) {
        // Object name, file name and sys_id are each sanitized on their own; the sys_id is used
        // when building duplicate names.
        String newObjectName = FileSystemUtils.sanitizeFilename(newAttachment.getObjectName());
        String newFileName = FileSystemUtils.sanitizeFilename(newAttachment.getFileName());
        String sanitizedSysId = FileSystemUtils.sanitizeFilename(newAttachment.getSysId());

        Path newDir = Path.of(newObjectName);
        // The object directory is already created here, before any copy.
        targetStorage.createDirectoryIfDoesNotExist(newDir);

        Path newFilePath = newDir.resolve(newFileName);
        // The chosen path may add a sys_id prefix or a number suffix; its file name is written
        // back to the row so the copy phase uses it.
        newFilePath = getNewFileName(newFilePath, sanitizedSysId, pendingAttachmentFileNameRegistry, targetStorage, attachmentNames);
        newFileName = newFilePath.getFileName().toString();
        newAttachment.setFileName(newFileName);
    }

    /**
     * Both overloads apply the same preProcess rule, one to a metadata row and one to a DTO.
     */
    protected String preProcessFileName(AttachmentMetadataRow row, AttachmentNames attachmentNames) {
        return attachmentNames.preProcess(row.getFileName(), row.getSysId());
    }

    protected String preProcessFileName(AttachmentDto row, AttachmentNames attachmentNames) {
        return attachmentNames.preProcess(row.getFileName(), row.getSysId());
    }


    protected Path getNewFileName(Path newFilePath,
                                  String sysId,
                                  PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                                  TargetStorage targetStorage,
                                  AttachmentNames attachmentNames) {
        // With SYS_ID_AND_FILE_NAME the path comes back unchanged and nothing is reserved. Every
        // other strategy goes through AttachmentFileName, which either reserves the chosen path or
        // throws.
        if (attachmentNames.fileNamingStrategy() != AttachmentsFileNamingStrategy.SYS_ID_AND_FILE_NAME) {
            return attachmentFileName.getNewFileName(newFilePath,
                    sysId,
                    targetStorage,
                    pendingAttachmentFileNameRegistry,
                    attachmentNames.fileNamingStrategy());
        }

        return newFilePath;
    }

}

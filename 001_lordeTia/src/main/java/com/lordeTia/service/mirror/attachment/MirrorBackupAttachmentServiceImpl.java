/*
 * Handles the backup attachment type. Creation prepares file names and then runs the shared
 * creation logic of the abstract base. The existing-id lookup, update and delete do nothing and
 * report empty or zero results. The current thread's name reservations are dropped in a finally
 * block however creation ends.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;
import com.lordeTia.service.mirror.storage.TargetStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service("mirrorBackupAttachmentService")
public class MirrorBackupAttachmentServiceImpl extends AbstractMirrorAttachmentService {

    /**
     * Takes only the base class dependencies, since no method here looks up a mirror database.
     */
    public MirrorBackupAttachmentServiceImpl(final TaskLogger taskLogger,
                                             final MirrorJobDataHolder mirrorJobDataHolder,
                                             final AuditColumnsConfig auditColumnsConfig,
                                             final AttachmentFileName attachmentFileName,
                                             final AttachmentLogger attachmentLogger) {
        super(taskLogger, mirrorJobDataHolder, auditColumnsConfig, attachmentFileName, attachmentLogger);
    }

    @Override
    public Counts createAttachments(final SynchronizationEntity sync,
                                    final RecordList metaData,
                                    final TargetStorage targetStorage,
                                    final AttachmentTmpDirectory attachmentTmpDirectory,
                                    final AttachmentNames attachmentNames,
                                    final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                                    final UpsertContext upsertContext) {
        // There is no empty-metadata shortcut and no duplicate-name lock; name preparation runs
        // directly on the calling thread.
        try {
            super.prepareForCreationAttachmentsInternal(
                    metaData,
                    targetStorage,
                    attachmentTmpDirectory,
                    attachmentNames,
                    pendingAttachmentFileNameRegistry);

            // The base creation receives the same arguments once names have been prepared.
            return super.createAttachments(
                    sync,
                    metaData,
                    targetStorage,
                    attachmentTmpDirectory,
                    attachmentNames,
                    pendingAttachmentFileNameRegistry,
                    upsertContext);
        } finally {
            // Clears the reservations made by preparation and by the base creation, even when
            // either throws.
            pendingAttachmentFileNameRegistry.clearThread();
        }
    }

    @Override
    public Set<String> getExistingSysIds(final SynchronizationEntity sync,
                                         final RecordList data,
                                         final SysColumns sysColumns) {
        // Returns a new empty set, so callers find no existing sys_ids for backups.
        return new HashSet<>();
    }

    @Override
    public Counts updateAttachments(final SynchronizationEntity sync,
                                    final RecordList metaData,
                                    final TargetStorage attachmentResource,
                                    final AttachmentTmpDirectory attachmentTmpDirectory,
                                    final AttachmentNames attachmentNames,
                                    final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry) {
        // Backups are not updated here; zero counts come back without touching storage or any
        // database.
        return Counts.newWithZeros();
    }

    @Override
    public Counts deleteAttachmentsById(final List<String> ids, final Long mirrorDbId, final String mirrorTableName,
                                        final TargetStorage attachmentResource, final AttachmentNames attachmentNames) {
        // Deletion is likewise a no-op that reports zero counts.
        return Counts.newWithZeros();
    }

    @Override
    public boolean supports(final Object type) {
        // Compares by identity with the enum constant; any other value, including null, gives
        // false.
        return type == SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

}

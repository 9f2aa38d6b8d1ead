/*
 * Strategy contract for keeping attachment rows in a mirror table and their files in target
 * storage in step. Creates and updates share the temp folder holding downloaded files, the naming
 * strategies and a registry of pending file names. Deletes need only the table location, storage
 * and naming.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.service.strategy.GenericStrategy;

import java.util.List;
import java.util.Set;

public interface MirrorAttachmentService extends GenericStrategy {

    /**
     * Finds which sys_ids from the record list are already present in the sync's mirror.
     */
    Set<String> getExistingSysIds(SynchronizationEntity synchronization, RecordList recordList, SysColumns sysColumns);

    /**
     * Unlike updateAttachments, this method also takes an UpsertContext.
     */
    Counts createAttachments(
            SynchronizationEntity sync,
            RecordList attachmentsRecordList,
            TargetStorage targetStorage,
            AttachmentTmpDirectory attachmentTmpDirectory,
            AttachmentNames attachmentNames,
            PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
            UpsertContext upsertContext
    );

    Counts updateAttachments(
            SynchronizationEntity sync,
            RecordList attachmentsRecordList,
            TargetStorage targetStorage,
            AttachmentTmpDirectory attachmentTmpDirectory,
            AttachmentNames attachmentNames,
            PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry
    );

    /**
     * Removes attachments by sys_id from the named table in the given mirror DB. The naming
     * strategies are passed so the matching stored files can be located.
     */
    Counts deleteAttachmentsById(
            List<String> sysIdsToRemove,
            Long mirrorDbId,
            String tableName,
            TargetStorage targetStorage,
            AttachmentNames attachmentNames
    );

}

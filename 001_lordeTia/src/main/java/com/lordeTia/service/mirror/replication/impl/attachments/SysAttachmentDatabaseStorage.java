/*
 * Writes a page of downloaded attachment records into the mirror. It first asks the
 * object-type-specific MirrorAttachmentService which sys_ids already exist, then splits the page
 * into new and existing records. New records are inserted and existing ones updated through
 * AttachmentPersistence. For difference syncs of attachment-type tables, it also adds the page
 * size to the activity log.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.lordeTia.dto.snc.ExistingAndNonExistingRecordLists;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.MirrorAttachmentService;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.strategy.Strategy;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SysAttachmentDatabaseStorage {

    @Autowired
    private Strategy strategy;

    @Autowired
    private AttachmentPersistence attachmentPersistence;

    public void persist(RecordList records, ReplicationContext ctx) {
        // An empty page returns before any database lookup, so nothing is inserted or updated and
        // the activity log is left unchanged.
        if (records.isEmpty()) {
            return;
        }

        MirrorJobData jobData = ctx.getJobData();

        // The service is looked up per call from the job's object type, and the existence check
        // uses the main table's system columns.
        Set<String> existingSysIds = getMirrorAttachmentService(jobData).getExistingSysIds(jobData.getSync(), records, ctx.getSncTable().getMainTable().getSysColumns());
        ExistingAndNonExistingRecordLists separateLists = records.getSeparateExistingAndNonExisting(ctx.getSncTable().getMainTable().getSysColumns().getSysIdColumnName(), existingSysIds, new HashSet<>());
        RecordList recordsToInsert = separateLists.getNonExisting();
        RecordList recordsToUpdate = separateLists.getExisting();

        // Inserts run before updates. Each list holds only its side of the split, so a record is
        // never handled twice.
        attachmentPersistence.migrateNewAttachments(jobData, recordsToInsert, ctx.getSourceAndTarget());
        attachmentPersistence.updateExistingAttachments(jobData, recordsToUpdate, ctx.getSourceAndTarget());

        // difference syncs of attachment tables count the processed records as downloaded keys
        if (ctx.getJobData().getSync().isAttachmentOrArchiveAttachmentType() && ctx.getJobData().isDifferenceSync()) {
            // The count covers the whole page, inserted and updated records together. For example,
            // 40 new plus 10 existing records add 50 keys.
            ctx.getPerActivityLogMutex().updateLog(activityLog -> activityLog.addKeysForDiffDownloaded((long)records.size()));
        }
    }

    private MirrorAttachmentService getMirrorAttachmentService(MirrorJobData jobData) {
        return strategy.find(jobData.getSncObjectType(), MirrorAttachmentService.class);
    }
}

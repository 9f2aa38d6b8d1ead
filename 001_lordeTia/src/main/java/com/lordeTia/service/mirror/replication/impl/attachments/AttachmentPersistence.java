/*
 * Writes a batch of attachment metadata records to the migration target and adds the resulting
 * counts to the job's running totals. `migrateNewAttachments` logs the batch, sets the activity
 * status and inserts the records. `updateExistingAttachments` upserts them and does neither of
 * those steps.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.lordeTia.domain.activity.MigrationStatus;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.ActivityLogStatusService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentPersistence {

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private ActivityLogStatusService activityLogStatusService;

    public void migrateNewAttachments(final MirrorJobData jobData, final RecordList metaData, final ReplicationSourceAndTarget sourceAndTarget) {
        // The batch size comes from the incoming record list, but the later success message
        // reports the inserted count, so the two numbers can differ.
        taskLogger.log("Migrating %,d attachments into %s.", metaData.size(), sourceAndTarget.getMigration().getTargetName(), getClass());
        // The status is set before the insert runs, so it already shows the record-migration step
        // while rows are being written.
        activityLogStatusService.updateMigrationStatus(MigrationStatus.MIGRATE_RECORD);

        // insert the records
        final Counts counts = sourceAndTarget.getMigration().insertRecords(null, metaData, jobData.getSncTable().getMainTable().getSysColumns(), jobData.getUpsertContext(SysIdRangeSplitter.SINGLE_RANGE), jobData.getUpsertConfig());
        // The counts are accumulated rather than replaced, so totals from repeated calls within
        // one job add up.
        jobData.getMirrorJobCounts().addCounts(counts);

        taskLogger.log("Successfully migrated %,d attachments.", counts.getInsertedCount(), getClass());
    }

    /**
     * Uses upsert instead of insert, so records that already exist in the target are updated
     * rather than duplicated; it does not log or change the migration status.
     */
    public void updateExistingAttachments(final MirrorJobData jobData, final RecordList metaData, final ReplicationSourceAndTarget sourceAndTarget) {
        // attachments always use the single sys_id range
        final Counts counts = sourceAndTarget.getMigration().upsertRecords(null, metaData, jobData.getSncTable().getMainTable().getSysColumns(), jobData.getUpsertContext(SysIdRangeSplitter.SINGLE_RANGE), jobData.getUpsertConfig());
        jobData.getMirrorJobCounts().addCounts(counts);
    }

}

/*
 * Upserts records from each source into its target. The task runs in ALL_SOURCES mode, skips
 * shards whose source is offline, and logs the expected and final counts around the subclass's
 * performMigration. afterExecute then saves the activity log's changeable fields.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;

import org.springframework.util.Assert;

public abstract class AbstractMigrateUpdatedTask extends AbstractMigrateTask {

    @Override
    protected ExecuteMode getExecuteMode() {
        return ExecuteMode.ALL_SOURCES;
    }

    @Override
    public void execute(MirrorJobData mirrorJobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        // A null user query throws IllegalArgumentException here, before the online check, so even
        // an offline shard fails on it.
        Assert.notNull(mirrorJobData.getEncodedQuery().getUserQuery(), "User encoded query cannot be null");

        // For an offline source the method returns at once, so performMigration and the "finished"
        // log are skipped for that shard only.
        if (!sourceAndTarget.isSourceOnline()) {
            String shardTableName = sourceAndTarget.getSynchronizationTable().getName();
            log("Not replicating data from shard '%s' because it is offline.", shardTableName);
            return;
        }

        log("Upserting records to '%s'.", sourceAndTarget.getMigration().getTargetNameForUpsertDuringMigration());
        log("LatestDateCovered: %s, deleteType = %s", mirrorJobData.getSynchronizeFromDate(), mirrorJobData.getMirrorJobSync().getDeleteType());
        // -1 means no count is given, so the message leaves it out. Any other total, e.g. 1500, is
        // logged as "1,500 records will be upserted".
        if (mirrorJobData.getActivityLog().getTotalToUpsert() == -1L) {
            log("Records will be upserted");
        } else {
            log("%,d records will be upserted", mirrorJobData.getActivityLog().getTotalToUpsert());
        }

        performMigration(mirrorJobData, sourceAndTarget);
        // The reported total adds the activity log's inserted count to the job counts' updated
        // count, e.g. 200 + 50 logs "(250 records upserted)".
        log("Upserting records to '%s' finished (%,d records upserted)", sourceAndTarget.getMigration().getTargetNameForUpsertDuringMigration(),
                mirrorJobData.getActivityLog().getInsertedCount() + mirrorJobData.getMirrorJobCounts().getUpdatedCount());
    }

    @Override
    protected void afterExecute(MirrorJobData mirrorJobData, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        ActivityLogEntity activityLog = mirrorJobData.getActivityLog();
        // The counts gathered on the activity log during the migration are written back through
        // the activity log service.
        getActivityLogService().updateChangeableFields(activityLog);
    }
}

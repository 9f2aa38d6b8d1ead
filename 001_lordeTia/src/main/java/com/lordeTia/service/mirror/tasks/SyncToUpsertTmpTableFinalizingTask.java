/*
 * Merges rows staged in temporary mirror tables into their target tables and removes intermediary
 * cloud-storage files. The first call to execute for a job asks MigrateDeletedTaskCheck whether
 * the delete step will run. If it will, the merge is put off, the choice is recorded in
 * firstRunMergedMap and the step is marked IGNORED. A later call for the same job merges or skips
 * depending on what was recorded. cleanup drops the job's entry, and shouldBeExecuted enables the
 * task only for database replication that uses merge instead of upsert.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.service.mirror.MirrorJobCounts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MergeTmpMirrorTables;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.delete.MigrateDeletedTaskCheck;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.StringUtilsExtension;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for finishing "Upsert to tmp table" phase. This task is only necessary for Databases that use
 * replication via database and should not be executing for others.
 */
@Component
public class SyncToUpsertTmpTableFinalizingTask extends BaseMirrorTask {

    private static final String LOG_PREFIX = "Temp. table: ";

    @Autowired
    private MergeTmpMirrorTables mergeTmpMirrorTables;
    @Autowired
    private SynchronizationService syncService;
    @Autowired
    private MigrateDeletedTaskCheck migrateDeletedTaskCheck;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Per-job record of the first call's decision, keyed by MirrorJobData equality: true means the
     * merge ran (or was not put off) on the first call, false means it was deferred and a later
     * call must perform it.
     */
    private final ConcurrentMap<MirrorJobData, Boolean> firstRunMergedMap = new ConcurrentHashMap<>();

    @Override
    public void execute(MirrorJobData jobData) {
        // A job with no entry yet is on its first call; every other call takes the else branch.
        boolean isFirstRun = !firstRunMergedMap.containsKey(jobData);
        if (isFirstRun) {
            final MirrorTask.IsDiffSync isDiffSync = MirrorTask.IsDiffSync.fromBoolean(jobData.isDifferenceSync());
            final boolean deletedTaskWillBeExecuted = migrateDeletedTaskCheck.shouldBeExecuted(jobData.getSncObjectType(), isDiffSync, jobData.getMirrorDbType(), jobData.getSyncStart());
            // The merge is deferred only when the delete task is scheduled and its
            // beforeExecuteCheck also returns true.
            final boolean mergeLater = deletedTaskWillBeExecuted && migrateDeletedTaskCheck.beforeExecuteCheck(jobData);
            // Deferring stores false, so the next call passes the check below and merges; not
            // deferring stores true and the merge runs now.
            firstRunMergedMap.putIfAbsent(jobData, !mergeLater);
            if (mergeLater) {
                log("Not merging TMP table to target yet. Will merge after delete strategy finishes.");
                jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
                return;
            }
        } else {
            // The entry is known to exist here, so the unboxed value is never null.
            if (firstRunMergedMap.get(jobData)) {
                log("Not merging TMP table to target yet. It was already done.");
                jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
                return;
            }
        }

        // Every log line written inside this block carries the "Temp. table: " prefix.
        taskLogger.runWithPrefix(LOG_PREFIX, () -> {
            MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());
            ReplicationConfig replicationConfig = mirrorDatabaseWrapper.getReplicationConfig();
            final MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();
            // With database replication and sync-to-tmp-table, each mirror table is merged from
            // its resume tmp table; otherwise the whole sync is merged in one call and the job
            // counts are updated.
            if (replicationConfig.usesDatabase() && jobData.useSyncToTmpTable()) {
                final MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();
                for (MirrorTableEntity mirrorTable : jobData.getSync().getMirrorTables()) {
                    // Tables with no tmp name, or whose resume tmp table does not exist, are
                    // skipped rather than failing the merge.
                    if (StringUtilsExtension.hasText(mirrorTable.getTmpName()) && mirrorDatabaseService.tableExists(mirrorTable.getTmpNameResume())) {
                        mergeTmpMirrorTables.mergeAndDelete(
                                jobData.getSync(),
                                new MergeTmpMirrorTables.TmpTableName(mirrorTable.getTmpNameResume()),
                                mirrorTable.getTmpName(),
                                jobData.getMirrorColumnsToSync(),
                                jobData.getSncTable().getMainTable().getSysColumns(),
                                jobData.getOptions().getDeleteConfig(),
                                jobData.getFutureManager(),
                                jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE,
                                jobData.getMergeConfig()
                        );
                    }

                    // For copy-into database types, duplicates by sys columns are removed from
                    // each table's tmp name, even when no merge happened for that table.
                    if (mirrorDbConfiguration.getMirrorDbType().usesCopyInto()) {
                        mirrorDatabaseService.deleteDuplicates(mirrorTable.getTmpName(), jobData.getSysColumnsList());
                    }
                }
                cleanupCloudStorage(jobData, replicationConfig, mirrorDatabaseWrapper);
                // This path returns before the tmp names are cleared, setSyncToJobData and
                // updateLog run, and the map is marked true.
                return;
            }

            // The merge result replaces the job's inserted count with inserted plus updated plus
            // deleted.
            jobData.getMirrorJobCounts().replaceInsertedWithInsertedAndUpdatedAndDeleted(
                    mergeTmpMirrorTables.mergeAndDelete(
                            jobData.getSync(),
                            jobData.getMirrorColumnsToSync(),
                            jobData.getSncTable().getMainTable().getSysColumns(),
                            jobData.getOptions().getDeleteConfig(),
                            jobData.getFutureManager(),
                            jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE,
                            jobData.getMergeConfig().withSourceRowsEstimate(estimateRowsInTmpTable(jobData))
                    ),
                    jobData.getMergeConfig());

            cleanupCloudStorage(jobData, replicationConfig, mirrorDatabaseWrapper);

            // The tmp mirror table names are cleared only after a successful merge and cloud
            // cleanup.
            syncService.clearTmpMirrorTableNames(jobData.getSyncId());
            setSyncToJobData(jobData);
            updateLog(jobData);
            // putIfAbsent keeps an existing value, so an entry stored on the first call is left as
            // it was.
            firstRunMergedMap.putIfAbsent(jobData, true);
        });
    }

    /**
     * Sums the job counts, for example 100 inserted, 20 updated and 5 deleted give 125; returns
     * null when no counts are available.
     */
    private static Long estimateRowsInTmpTable(MirrorJobData jobData) {
        final MirrorJobCounts counts = jobData.getMirrorJobCounts();
        if (!counts.countAvailable()) {
            return null;
        }
        return counts.getInsertedCount() + counts.getUpdatedCount() + counts.getDeletedCount();
    }

    private void cleanupCloudStorage(MirrorJobData jobData, ReplicationConfig replicationConfig, MirrorDatabaseWrapper mirrorDatabaseWrapper) {
        // Runs only when database replication also uses intermediary files, and it deletes the
        // sync's files without counting rows.
        if (replicationConfig.usesDatabase() && replicationConfig.useIntermediaryFiles()) {
            log("Cleaning up intermediary files.");
            mirrorDatabaseWrapper.getCloudStorageFacade().deleteFilesBelongingToSync(jobData.getSyncInfo(), CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
            log("Cleaned up intermediary files.");
        }
    }

    @Override
    public void cleanup(MirrorJobData jobData, ActivityLogStatus status) {
        // Removing the entry makes the next run with an equal job key count as a first call again.
        firstRunMergedMap.remove(jobData);
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart,
                                    Long mirrorDbId) {
        // Only the replication config of the given mirror database decides; type, diff-sync flag,
        // database type and sync start are ignored.
        ReplicationConfig replicationConfig = mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig();
        return replicationConfig.usesDatabase() && replicationConfig.usesMergeInsteadOfUpsert();
    }
}

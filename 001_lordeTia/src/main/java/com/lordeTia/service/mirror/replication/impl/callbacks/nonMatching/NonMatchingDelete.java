/*
 * Deletes mirrored records whose sys_ids no longer match the sync's query, in three steps that
 * must be called in order. First init builds a State for one source-and-target, then
 * deleteNonMatchingRecords is called with batches of sys_ids, then cleanup runs. When the mirror
 * type is not a database, init takes a migration from the injected factory and prepares the
 * intermediate file processor, and cleanup finishes it. Database mirrors reuse the
 * source-and-target's own migration. Each deletion runs as a callback handed to the priority
 * mirror's data-processing thread helper, together with the State's future manager.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.factory.SingleMigrationFactory;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.impl.callbacks.PersistDeletedDataSupport;
import com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles.IntermediateFileProcessor;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;
import com.lordeTia.service.mirror.tasks.deletingStrategies.MirrorColumnsForDelete;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NonMatchingDelete {

    @Autowired
    private MirrorColumnsForDelete mirrorColumnsForDelete;
    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private TaskLogger taskLogger;
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private SingleMigrationFactory deletedRecordsToCloudStorageMigrationFactory;
    @Autowired
    @Qualifier("intermediateFileProcessorForDeletedRecords")
    private IntermediateFileProcessor intermediateFileProcessor;
    @Autowired
    private NonMatchingDetailedLogging detailedLogging;

    public State init(ReplicationSourceAndTarget sourceAndTarget, SynchronizationEntity sync, FutureManager futureManager, MirrorJobData jobData)
    {
        // Which columns are persisted for deleted rows depends on whether this job deletes through
        // intermediary files.
        MirrorColumns columnsToPersist = mirrorColumnsForDelete.getColumnsToPersist(sync, jobData.usesDeleteViaIntermediaryFiles());

        final Migration migration;
        // Non-database mirror types get a separate migration, so deleted records go through the
        // intermediate file path rather than the table's own migration.
        if(!DatabaseType.isDatabase(jobData.getMirrorDbType()))  {
            migration = deletedRecordsToCloudStorageMigrationFactory.getInstance(jobData, sourceAndTarget.getShardName(), sourceAndTarget.getSynchronizationTable().viewInfo());
            // This must happen before any batch is deleted, and it is paired with afterReplication
            // in cleanup, which uses the same migration held in State.
            intermediateFileProcessor.beforeReplication(jobData, migration, columnsToPersist, sourceAndTarget.getSynchronizationTable().viewInfo());
        } else {
            migration = sourceAndTarget.getMigration();
        }
        final String sysIdColumnName = sourceAndTarget.getSynchronizationTable().getSysColumns().getSysIdColumnName();
        // The sys_id column name is fixed here, so every batch deleted through this State uses the
        // same key column.
        return new State(new PersistDeletedDataSupport(sysIdColumnName), migration, columnsToPersist, futureManager);
    }

    public void deleteNonMatchingRecords(Collection<SysId128> sysIdsToDelete,
                                         ReplicationSourceAndTarget sourceAndTarget,
                                         MirrorJobData jobData,
                                         State state
    )
    {
        // An empty batch returns before any logging, mirror lookup or thread dispatch, so nothing
        // is scheduled for it.
        if(sysIdsToDelete.isEmpty()) {
            return;
        }

        // The callback reads sysIdsToDelete and state when it runs, not when it is built.
        Runnable deleteNonMatchingRecordsCallback = () -> {
            taskLogger.log("Deleting records that don't match the query anymore.", this.getClass());

            // Each sys_id is logged only when the job has an snc object and detailed logging is
            // switched on for its name; a null snc object skips this step.
            if (jobData.getSncObject() != null && detailedLogging.enabledFor(jobData.getSncObject().getName())) {
                sysIdsToDelete.forEach(sysId -> taskLogger.log("{}",sysId, this.getClass()));
            }

            // Batch sizes and the current date provider come from the mirror found by sync id,
            // while the thread is chosen below by the priority mirror id.
            final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findBySyncId(jobData.getSyncId());
            final BatchSizes batchSizes = mirrorDatabaseWrapper.getMirrorDbConfiguration().batchSizes();
            state.persistDeletedDataSupport.deleteRecords(
                    sysIdsToDelete,
                    state.migration,
                    sourceAndTarget.getSynchronizationTable(),
                    state.columnsToPersist,
                    jobData.getMirrorJobCounts(),
                    mirrorDatabaseWrapper.currentDateProvider(),
                    jobData.usesDeleteViaIntermediaryFiles(),
                    batchSizes);

            // Runs after deleteRecords, which receives the job counts, so the activity log is
            // refreshed with values from the finished deletion.
            activityLogService.updateChangeableFields(jobData.getActivityLog());
        };

        // Run the deletion on the data processing thread of the sync's priority mirror
        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());
        final NonMatchingRecordsDataProcessingThreadSupport dpThreadSupport = mirrorDatabaseWrapper.taskExecution().nonMatchingRecordsDataProcessingThreadSupport();
        // The State's future manager is passed on so the helper can join existing work or start a
        // new run.
        dpThreadSupport.joinOrRunInNew(state.futureManager, deleteNonMatchingRecordsCallback);

    }

    public void cleanup(MirrorJobData jobData, State state) {
        // State is null when init never produced one; the guard skips finishing in that case, and
        // database mirrors have nothing to finish.
        if(!DatabaseType.isDatabase(jobData.getMirrorDbType())
           && state != null
        ) {
            intermediateFileProcessor.afterReplication(jobData, state.migration);
        }
    }

    /**
     * Holds the values built once by init and read by every later delete and by cleanup; the outer
     * class reads its private fields directly.
     */
    public static class State
    {
        private final PersistDeletedDataSupport persistDeletedDataSupport;
        private final MirrorColumns columnsToPersist;
        private final Migration migration;
        private final FutureManager futureManager;

        public State(PersistDeletedDataSupport persistDeletedDataSupport, Migration migration,
                     MirrorColumns columnsToPersist, FutureManager futureManager)
        {
            this.persistDeletedDataSupport = persistDeletedDataSupport;
            this.migration = migration;
            this.columnsToPersist = columnsToPersist;
            this.futureManager = futureManager;
        }

    }
}

/*
 * Runs a difference sync for tables, views, backups and archives. It compares source keys against
 * the diff table key by key and replicates the differences. When updated records are to be
 * checked, it first makes sure every replication date column is present and not excluded. It then
 * builds one replication context from the job data and the source/target pair, picks a data
 * provider, and hands the context and a diff-sync callback to the diff replication. It also tracks
 * duration through DurationTrackingSupport.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.callbacks.GenericReplicationCallbackCreator;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplication;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeSysIdRangeSupport;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.collections.StringSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiffSyncTask extends AbstractMigrateUpdatedTask implements DurationTrackingSupport {
    @Autowired @Qualifier("diffKeyByKeyReplication") private DiffKeyByKeyReplication<DiffKeyByKeyReplicationContext> diffReplication;
    @Autowired private GenericReplicationCallbackCreator replicationCallbackCreator;
    /**
     * Used in place of the inherited provider for incremental views without a synchronize-from
     * date; see getDataProvider.
     */
    @Autowired @Qualifier("keyBasedDataProviderServiceForViewsEnforcingUniqueSysId") private KeyBasedDataProviderService keyBasedDataProviderServiceForViewsEnforcingUniqueSysId;
    /**
     * Wrapped in a new ResumeSysIdRangeSupport for each run so that sys_id range splitting can
     * take part in resuming.
     */
    @Autowired @Qualifier("tableSizeSysIdRangeWithEncQuerySupport") private SysIdRangeSupport sysIdRangeSupport;

    @Override
    protected void performMigration(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // Runs before the context is built, so a missing date column fails the task before any
        // replication starts.
        checkPreconditions(jobData);

        // The diff table is wrapped as the KeysTable, and the resume state is looked up by the
        // source/target id, so each source/target pair resumes separately. The same isCheckUpdated
        // flag that gated checkPreconditions is passed on here.
        final DiffKeyByKeyReplicationContext diffReplicationCtx = new DiffKeyByKeyReplicationContext(
                jobData,
                jobData.getSncTable(),
                jobData.getPerformance().recordBatchSize(),
                jobData.getPerformance().keyBatchSize(),
                getDataProvider(jobData),
                jobData.getEncodedQuery().getUserQuery(),
                jobData.getOptions().isCheckUpdated(),
                new ReplicationSourceAndTarget(sourceAndTarget.getMigration(), sourceAndTarget.getSynchronizationTable(), new KeysTable(sourceAndTarget.getDiffTable()), sourceAndTarget.getSince(), sourceAndTarget.getShardName()),
                jobData.getActivityLog().getEntityId(),
                jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                interruptionChecker,
                jobData.getSync().getReferenceFieldType(),
                AlgorithmConfig.DEFAULT,
                new ResumeSysIdRangeSupport(sysIdRangeSupport, taskLogger)
        );
        ReplicationCallback<DiffKeyByKeyReplicationContext> callback = replicationCallbackCreator.createForDiffSyncReplication();

        diffReplication.replicate(diffReplicationCtx, callback);
    }

    @Override
    protected KeyBasedDataProviderService getDataProvider(MirrorJobData jobData) {
        // An incremental view with no synchronize-from date, that is a full load, gets the
        // provider that enforces unique sys_ids; any other case uses the superclass choice.
        if (jobData.getSync().isIncrementalView() && jobData.getSynchronizeFromDate() == null) {
            return keyBasedDataProviderServiceForViewsEnforcingUniqueSysId;
        }
        return super.getDataProvider(jobData);
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Needs both a type from TABLE_VIEW_BACKUP_AND_ARCHIVE_SET and IsDiffSync.YES, so the same
        // type without the diff flag does not run this task.
        return SnowEntityDefinitionType.TABLE_VIEW_BACKUP_AND_ARCHIVE_SET.contains(type) && isDiffSync == MirrorTask.IsDiffSync.YES;
    }

    /**
     * Does nothing unless check-updated is on. Otherwise every replication date column of the main
     * table must be among the snow object's columns and must not appear in any table's exclusion
     * list, because the names from all tables are merged. The first column that fails throws
     * LordeTiaException.
     */
    private void checkPreconditions(MirrorJobData jobData) {
        if (!jobData.getOptions().isCheckUpdated()) {
            return;
        }

        for (String replicationDateColumn : jobData.getSncTable().getMainTable().getSysColumns().getReplicationDateColumns()) {
            SnowColumnEntityList allColumns = jobData.getSync().getSnowObject().getAllColumns();
            StringSet allExcludedColumnNames = jobData.getSync().getSnowObject().getTablesMetaData().getColumnsToExcludePerTable().getAllNamesMerged();

            final boolean containsReplicationDateColumn = allColumns.getNames().contains(replicationDateColumn);
            final boolean containsReplicationDateColumnButIsExcluded = containsReplicationDateColumn && allExcludedColumnNames.contains(replicationDateColumn);
            // For example, a date column that is present in allColumns but also listed for
            // exclusion in any table sets the second flag and throws, just as an absent column
            // does.
            if (!containsReplicationDateColumn || containsReplicationDateColumnButIsExcluded) {
                throw new LordeTiaException("Diff. sync cannot check for updated records because " + replicationDateColumn + " column has not been found.");
            }
        }
    }

    @Override
    public String getTaskPrefix() {
        // Marks this task's output as belonging to the diff sync.
        return "Diff: ";
    }
}

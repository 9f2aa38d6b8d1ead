/*
 * Replicates inserted and updated rows for table, view, backup and archive entity types in
 * non-diff runs that are not consistency checks. performMigration picks one of three algorithm
 * names, builds the matching replication context from the job data and this source/target, and
 * hands it to the matching replication bean with an upsert callback. The two records-by-records
 * variants also get a split batch size, the mirror columns, the future manager, resume-aware
 * sys_id range support and, when the factory supplies one, floating range support sized from the
 * total to upsert. The algorithm depends on the API type, on whether the table supports the
 * performance API, and on an optional configured override.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.replication.Replication;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream.RecordsByRecordsStreamReplicationContext;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.GenericReplicationCallbackCreator;
import com.lordeTia.service.mirror.replication.impl.floating_range.FloatingRangeSupportFactory;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeSysIdRangeSupport;
import com.lordeTia.service.mirror.replication.impl.split.SplitBatchSize;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.tasks.AbstractMigrateUpdatedTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.url.ServiceNowRestApiUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MigrateUpsertedTask extends AbstractMigrateUpdatedTask implements DurationTrackingSupport {

    /**
     * Used instead of the inherited provider for incremental views that have no synchronize-from
     * date; see getDataProvider.
     */
    @Autowired
    @Qualifier("keyBasedDataProviderServiceForViewsEnforcingUniqueSysId")
    private KeyBasedDataProviderService keyBasedDataProviderServiceForViewsEnforcingUniqueSysId;

    /**
     * Optional override read from configuration. The default after the colon is empty, so when the
     * property is unset the API type decides. Any value other than the three names handled in
     * performMigration makes the step throw.
     */
    @Value("${lordeTia.replication.algorithm:}")
    private String algorithm;

    @Autowired
    private FloatingRangeSupportFactory floatingRangeSupportFactory;

    @Autowired
    @Qualifier("upsertedGetKeysGetRecordsReplicationImpl")
    private Replication<GetKeysGetRecordsReplicationContext> replication;

    @Autowired
    @Qualifier("recordsByRecordsReplication")
    private Replication<RecordsByRecordsReplicationContext> recordsByRecordsReplication;

    @Autowired
    @Qualifier("recordsByRecordsStreamReplication")
    private Replication<RecordsByRecordsStreamReplicationContext> recordsByRecordsStreamReplication;

    @Autowired
    private GenericReplicationCallbackCreator replicationCallbackCreator;

    @Autowired
    @Qualifier("tableSizeSysIdRangeWithEncQuerySupport")
    private SysIdRangeSupport sysIdRangeSupport;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    @Autowired
    private SplitBatchSize splitBatchSize;
    @Autowired
    private ServiceNowRestApiUtils serviceNowRestApiUtils;

    @Override
    protected void performMigration(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // The choice is made per table because performance API support is checked against the
        // synced object's name.
        String algorithmToUse = getAlgorithmToUse(jobData.getSync().getSnowObject().getName());

        switch (algorithmToUse) {
        case "GET_KEYS_GET_RECORDS":
            GetKeysGetRecordsReplicationContext ctx = new GetKeysGetRecordsReplicationContext(
                    jobData, jobData.getSncTable(), jobData.getPerformance().recordBatchSize(),
                    jobData.getPerformance().keyBatchSize(), getDataProvider(jobData), jobData.getEncodedQuery().getUserQuery(),
                    jobData.getOptions().isCheckUpdated(), new ReplicationSourceAndTarget(sourceAndTarget),
                    jobData.getActivityLog().getEntityId(),
                    jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                    interruptionChecker, ReplicationContext.HasDataToReplicate.fromBoolean(jobData.hasDataToReplicate()),
                    jobData.getSync().getReferenceFieldType());

            // The callback flags here are (false, true), while both records-by-records branches
            // pass (true, false).
            replication.replicate(ctx, replicationCallbackCreator.createForUpsertedReplication(false, true));
            break;

        case "RECORDS_BY_RECORDS":
            RecordsByRecordsReplicationContext rbrCtx = new RecordsByRecordsReplicationContext(
                    jobData, jobData.getSncTable(), jobData.getPerformance().recordBatchSize(),
                    jobData.getPerformance().keyBatchSize(), splitBatchSize.get(jobData.getPerformance()), getDataProvider(jobData), jobData.getEncodedQuery().getUserQuery(),
                    jobData.getOptions().isCheckUpdated(), new ReplicationSourceAndTarget(sourceAndTarget),
                    jobData.getActivityLog().getEntityId(),
                    jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                    interruptionChecker, ReplicationContext.HasDataToReplicate.fromBoolean(jobData.hasDataToReplicate()),
                    jobData.getMirrorColumns(), jobData.getSync().getReferenceFieldType(), jobData.getFutureManager(),
                    new ResumeSysIdRangeSupport(sysIdRangeSupport, taskLogger));

            // Floating range support is set up before replicate. The sys_id range count is set
            // only when the activity log knows the total, with -1 meaning unknown: a total of 5000
            // is passed on, while -1 leaves the count unset.
            prepareFloatingRangeSupport(jobData.getPerformance().recordBatchSize(), jobData, rbrCtx);
            if (jobData.getActivityLog().getTotalToUpsert().longValue() != -1L) {
                rbrCtx.setSysIdRangeRecordsCount(jobData.getActivityLog().getTotalToUpsert());
            }

            recordsByRecordsReplication.replicate(rbrCtx,
                    replicationCallbackCreator.createForUpsertedReplication(true, false));
            break;

        case "RECORDS_BY_RECORDS_STREAM":
            RecordsByRecordsStreamReplicationContext rbrsCtx = new RecordsByRecordsStreamReplicationContext(
                    jobData, jobData.getSncTable(), jobData.getPerformance().recordBatchSize(),
                    jobData.getPerformance().keyBatchSize(), splitBatchSize.get(jobData.getPerformance()), getDataProvider(jobData), jobData.getEncodedQuery().getUserQuery(),
                    jobData.getOptions().isCheckUpdated(), new ReplicationSourceAndTarget(sourceAndTarget),
                    jobData.getActivityLog().getEntityId(),
                    jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                    interruptionChecker, ReplicationContext.HasDataToReplicate.fromBoolean(jobData.hasDataToReplicate()),
                    jobData.getMirrorColumns(), jobData.getSync().getReferenceFieldType(), jobData.getFutureManager(),
                    new ResumeSysIdRangeSupport(sysIdRangeSupport, taskLogger));

            // Same preparation as the RECORDS_BY_RECORDS branch, applied to the stream context.
            prepareFloatingRangeSupport(jobData.getPerformance().recordBatchSize(), jobData, rbrsCtx);
            if (jobData.getActivityLog().getTotalToUpsert().longValue() != -1L) {
                rbrsCtx.setSysIdRangeRecordsCount(jobData.getActivityLog().getTotalToUpsert());
            }

            recordsByRecordsStreamReplication.replicate(rbrsCtx,
                    replicationCallbackCreator.createForUpsertedReplication(true, false));
            break;

        default:
            // Reachable only through the configured override, since every other branch of
            // getAlgorithmToUse returns a handled name; a misspelt property value ends the step
            // here.
            throw new LordeTiaException("Unknown algorithm: " + algorithmToUse);
        }
    }

    /**
     * If the factory returns an empty Optional, the context's floating range ctx is left
     * untouched. Both callers pass the job's record batch size.
     */
    private void prepareFloatingRangeSupport(int batchSize, MirrorJobData jobData, ReplicationContext ctx) {
        floatingRangeSupportFactory.create(jobData.getActivityLog().getTotalToUpsert(), batchSize).ifPresent(it -> ctx.getFloatingRangeCtx().setFloatingRangeSupport(it));
    }

    /**
     * Priority order: the performance API with a supporting table forces the stream algorithm even
     * when an override is set; next comes the configured override; then RECORDS_BY_RECORDS when
     * ApiType.isRestOrPerformance holds; otherwise GET_KEYS_GET_RECORDS. Example: no override, and
     * an API type for which neither check holds, gives GET_KEYS_GET_RECORDS.
     */
    private String getAlgorithmToUse(String tableName) {
        String algorithmToUse;
        if (serviceNowConfig.getApi() == ApiType.PERFORMANCE && serviceNowRestApiUtils.supportsPerformanceApi(tableName)) {
            algorithmToUse = "RECORDS_BY_RECORDS_STREAM";
        } else if (algorithm != null && !algorithm.isEmpty()) {
            algorithmToUse = algorithm;
        } else if (ApiType.isRestOrPerformance(serviceNowConfig.getApi())) {
            algorithmToUse = "RECORDS_BY_RECORDS";
        } else {
            algorithmToUse = "GET_KEYS_GET_RECORDS";
        }
        return algorithmToUse;
    }

    @Override
    protected KeyBasedDataProviderService getDataProvider(MirrorJobData jobData) {
        // Only incremental views without a synchronize-from date get the provider that enforces
        // unique sys_id. All other jobs, including incremental views that have a from date, use
        // the inherited provider. All three algorithm branches go through this method.
        if (jobData.getSync().isIncrementalView() && jobData.getSynchronizeFromDate() == null) {
            return keyBasedDataProviderServiceForViewsEnforcingUniqueSysId;
        } else {
            return super.getDataProvider(jobData);
        }
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType,
            SyncStart syncStart, Long mirrorDbId) {
        // Consistency-check starts are excluded even for matching types in non-diff runs; database
        // type and mirror database id play no part.
        return SnowEntityDefinitionType.TABLE_VIEW_BACKUP_AND_ARCHIVE_SET.contains(type)
                && isDiffSync == IsDiffSync.NO
                && syncStart.getMode() != SyncStart.Mode.CONSISTENCY_CHECK;
    }
}

/*
 * Prepares a job's settings before any data moves. It fills in the auto schema update config,
 * delete and backup types, the table size limit and many options on jobData, using the sync entity
 * and a set of initializer beans. It logs which kind of synchronization will run and creates the
 * future manager, the mirror row counter and the worker queue. Values already on jobData (auto
 * schema update, delete type, check-updated, consistency check) are kept, and only missing ones
 * are derived. Finally it throws LordeTiaException for a differential sync to a non-database
 * target or for any configuration issue the checker reports.
 */
package com.lordeTia.service.mirror.tasks.start;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.BackupType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.features.FeaturesNoopAndAlwaysDisabled;
import com.lordeTia.service.features.TableSizeLimit;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobTypeToShowInLog;
import com.lordeTia.service.mirror.migration.MigrationType;
import com.lordeTia.service.mirror.replication.async.futures.FutureManagerProvider;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.initializing.AttachmentAlgorithmInitializer;
import com.lordeTia.service.mirror.tasks.initializing.AttachmentNamingInitializer;
import com.lordeTia.service.mirror.tasks.initializing.CheckUpdatedInitializer;
import com.lordeTia.service.mirror.tasks.initializing.ConfigurationChecker;
import com.lordeTia.service.mirror.tasks.initializing.ConsistencyCheckInitializer;
import com.lordeTia.service.mirror.tasks.initializing.EncodedQueryInitializer;
import com.lordeTia.service.mirror.tasks.initializing.MirrorJobDataInitializer;
import com.lordeTia.service.mirror.tasks.initializing.RecordsDeleteInitializer;
import com.lordeTia.service.mirror.tasks.initializing.SynchronizationInitializer;
import com.lordeTia.service.mirror.tasks.initializing.TruncationInitializer;
import com.lordeTia.service.mirror.tasks.initializing.WarnOnMissingColumnsInitializer;
import com.lordeTia.service.mirror.tasks.lib.NumberOfRecordsInMirrorTable;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SyncOptionsService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class MigrationInitializingTask extends BaseMirrorTask implements DurationTrackingSupport {

    @Autowired
    private EncodedQueryInitializer encodedQueryInitializer;

    @Autowired
    private CheckUpdatedInitializer checkUpdatedInitializer;

    @Autowired
    private TruncationInitializer truncationInitializer;

    @Autowired
    private WarnOnMissingColumnsInitializer warnOnMissingColumnsInitializer;

    @Autowired
    private SyncOptionsService syncOptionsService;

    @Autowired
    private ConsistencyCheckInitializer consistencyCheckInitializer;

    @Autowired
    private RecordsDeleteInitializer recordsDeleteInitializer;

    @Autowired
    private FutureManagerProvider futureManagerProvider;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    private MirrorJobDataInitializer createTmpTablesAsTransientInitializer;

    @Autowired
    private MirrorJobDataInitializer icebergMirrorTableInitializer;

    @Autowired
    private SynchronizationInitializer workerThreadQueueInitializer;

    @Autowired
    private IndexReplicationFeature indexReplicationFeature;

    @Autowired
    private ConfigurationChecker configurationChecker;

    @Autowired
    private AttachmentNamingInitializer attachmentNamingInitializer;

    @Autowired
    private AttachmentAlgorithmInitializer attachmentAlgorithmInitializer;

    @Override
    public void execute(MirrorJobData jobData) {
        SynchronizationEntity sync = jobData.getSync();
        // With no auto schema update on the job, both the config and the flag are taken from the
        // sync entity, the config first.
        if (jobData.getMirrorJobSync().getAutoSchemaUpdate() == null) {
            jobData.getMirrorJobSync()
                    .setAutoSchemaUpdateConfig(syncOptionsService.getAutoSchemaUpdateConfig(sync));
            jobData.getMirrorJobSync().setAutoSchemaUpdate(sync.getAutoSchemaUpdate());
        }
        // This covers a job that already had the flag but no config: the config is then built from
        // the job's flag plus the sync's options and workflow.
        if (jobData.getMirrorJobSync().getAutoSchemaUpdateConfig() == null) {
            jobData.getMirrorJobSync()
                    .setAutoSchemaUpdateConfig(syncOptionsService.getAutoSchemaUpdateConfig(
                            jobData.getMirrorJobSync().getAutoSchemaUpdate(), sync.getOptions(), sync.getWorkflow()));
        }

        encodedQueryInitializer.init(jobData);
        // The delete type must be settled before initTableSizeLimit, which compares it with
        // TRUNCATE.
        initDeleteType(jobData);
        // initBackupType writes to jobData's activity log, so that log must already be set, as
        // ActivityLogInitializingTask does earlier.
        initBackupType(jobData);
        logMigrationType(MigrationType.getFromJobData(jobData), jobData.getLoadExecutionType(),
                jobData.getMirrorJobDryRun().isActive(), jobData);
        jobData.getMirrorJobSync().setSchedulerPriority(sync.getSchedulerPriority());

        initTableSizeLimit(jobData);
        initOptions(jobData);

        if (futureManagerProvider != null) {
            // The future manager is created for the sync's mirror database priority id.
            jobData.setFutureManager(futureManagerProvider.create(jobData.getSync().getMirrorDbPriorityId()));
        }

        // Each run gets a fresh row counter bound to this task's logger.
        jobData.setNumberOfRecordsInMirrorTable(new NumberOfRecordsInMirrorTable(taskLogger));
        workerThreadQueueInitializer.init(jobData);

        // This check runs after all options are initialized, so jobData is fully set even when it
        // throws. Differential sync is allowed only when the mirror type is a database.
        if (MigrationType.getFromJobData(jobData) == MigrationType.DIFFERENTIAL
                && !DatabaseType.isDatabase(jobData.getMirrorDbType())) {
            throw new LordeTiaException("Synchronization to files in cloud does not support differential synchronization.");
        }

        ConfigurationChecker.CheckResult checkResult = configurationChecker.check(sync);
        if (!checkResult.successful()) {
            // each issue is logged as a warning before failing
            checkResult.issues().forEach(it -> taskLogger.logWarning(it.toString(), getClass()));
            // The exception message carries the full issue list that was just logged line by line.
            throw new LordeTiaException("Invalid configuration! " + checkResult.issues());
        }
    }

    private void initOptions(MirrorJobData jobData) {
        jobData.getOptions().setAuditColumnsConfig(auditColumnsConfig);
        // Checking upserts only in the last shards is switched off at the start of every run.
        jobData.getOptions().setCheckUpsertedOnlyInLastShards(false);
        jobData.getOptions().setDeleteConfig(recordsDeleteInitializer.init(jobData.getSync(), jobData.isDisplayValueSync()));
        createTmpTablesAsTransientInitializer.init(jobData);
        icebergMirrorTableInitializer.init(jobData);
        jobData.getOptions().setTruncationAllowed(truncationInitializer.init(jobData.getSync()));
        jobData.getOptions().setWarnOnMissingColumns(warnOnMissingColumnsInitializer.init(jobData.getSync()));
        // Records are counted for consistency-check syncs, or when the sync's count option is
        // ENABLED.
        jobData.getOptions().setCountRecords(jobData.isConsistencyCheckSync()
                || jobData.getSync().getOptions().getCountEnabled() == Option.ENABLED);
        jobData.getOptions().setAttachmentRecordDir(jobData.getSync().getOptions().getAttachmentRecordDir());
        jobData.getOptions().setAttachmentNames(attachmentNamingInitializer.init(jobData.getSync()));
        jobData.getOptions().setAttachmentsAlgorithm(attachmentAlgorithmInitializer.init(jobData.getSync()));
        jobData.getOptions().setIndexReplication(indexReplicationFeature.isEnabled(jobData.getSync()));
        // On resume the method returns here. Check-updated and consistency check keep whatever
        // values jobData holds, and neither is logged.
        if (jobData.getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC) {
            return;
        }

        // Null means no value was given at start, so the initializer picks one; otherwise the
        // given value is kept and only logged.
        if (jobData.getOptions().isCheckUpdated() == null) {
            jobData.getOptions().setCheckUpdated(checkUpdatedInitializer.init(jobData, jobData.getSync()));
            log("Initializing Check diff/db updated: %s", jobData.getOptions().isCheckUpdated());
        } else {
            log("Sync. was started with Check diff/db updated: %s", jobData.getOptions().isCheckUpdated());
        }

        if (jobData.getOptions().getConsistencyCheckEnabled() == null) {
            jobData.getOptions().setConsistencyCheckEnabled(consistencyCheckInitializer.init(jobData.getSync()));
            log("Initializing consistency check option: %s", jobData.getOptions().getConsistencyCheckEnabled());
        } else {
            log("Sync. was started with Consistency check option: %s", jobData.getOptions().getConsistencyCheckEnabled());
        }
    }

    private void initDeleteType(MirrorJobData jobData) {
        // A delete type already on the job is kept; otherwise the sync's own delete type is
        // copied.
        if (jobData.getMirrorJobSync().getDeleteType() == null) {
            jobData.getMirrorJobSync().setDeleteType(jobData.getSync().getDeleteType());
        }
    }

    private void initBackupType(MirrorJobData jobData) {
        if (jobData.getSync().isBackupOrBackupAttachmentType()) {
            // The backup type comes from the sync, the since date and both load execution types,
            // and the changed log is saved at once through updateChangeableFields.
            BackupType backupType = BackupType.getBy(jobData.getSync(), jobData.getSynchronizeFromDate(),
                    jobData.getLoadExecutionType(), jobData.getFullLoadExecutionType());
            jobData.getActivityLog().setBackupType(backupType);
            getActivityLogService().updateChangeableFields(jobData.getActivityLog());
        }
    }

    /**
     * isDiffSyncDryRun receives the dry-run active flag. The key is built from the enum name, so a
     * constant FULL would give "translation.activity.sync.type.FULL". It is stored as phase
     * variable "sync.type", and its translated text is lowercased for the log line.
     */
    private void logMigrationType(MigrationType migrationType, LoadExecutionType executionType, boolean isDiffSyncDryRun, MirrorJobData jobData) {
        MirrorJobTypeToShowInLog mirrorJobTypeToShowInLog = MirrorJobTypeToShowInLog.getSynchronizationType(migrationType, executionType,
                isDiffSyncDryRun);
        String messageKey = "translation.activity.sync.type." + mirrorJobTypeToShowInLog.name();
        jobData.getPhaseManager().setVariable("sync.type", messageKey);
        String message = messageSourceAccessor.getMessage(messageKey).toLowerCase();
        log(String.format("Performing %s.", message.toLowerCase()));
    }

    private void initTableSizeLimit(MirrorJobData jobData) {
        Date since = jobData.getSynchronizeFromDate();
        // Example: with a since date and a delete type other than TRUNCATE, the limit uses
        // always-disabled features. With a null since date, or with TRUNCATE, it uses the real
        // features bean.
        if (since != null && jobData.getMirrorJobSync().getDeleteType() != DeleteType.TRUNCATE) {
            // with a since date and no truncation the table size limit is disabled
            jobData.setTableSizeLimitForCleanAndSync(new TableSizeLimit(new FeaturesNoopAndAlwaysDisabled()));
        } else {
            jobData.setTableSizeLimitForCleanAndSync(new TableSizeLimit(features));
        }
    }

    @Override
    public String getName() {
        return "Metadata";
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return true;
    }
}

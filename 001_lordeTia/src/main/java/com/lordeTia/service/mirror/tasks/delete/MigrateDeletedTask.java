/*
 * Runs the delete phase of a mirror job: it decides whether removed source records need to be
 * looked for, hands the work to the DeletingStrategy chosen by the sync's delete type, and records
 * a phase result and status. beforeExecute can stop the phase early when MigrateDeletedTaskCheck
 * rejects the job, and afterExecute then sets the result from the same order of cases. While
 * execute runs, the job data is flagged as having a delete strategy running. Once the strategy
 * finishes, the activity log's to-delete total is replaced by the real deleted count.
 */
package com.lordeTia.service.mirror.tasks.delete;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeletingStrategy;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class MigrateDeletedTask extends SourceAndTargetAwareBaseMirrorTask implements DurationTrackingSupport {

    @Autowired
    private MigrateDeletedTaskCheck migrateDeletedTaskCheck;

    @Override
    protected boolean beforeExecute(final MirrorJobData jobData, final SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        if (!migrateDeletedTaskCheck.beforeExecuteCheck(jobData)) {
            log("Not looking for %s to delete because the synchronization download all data from scratch.",
                    SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
            setPhaseResult(jobData);
            return false;
        }
        return true;
    }

    @Override
    public void execute(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget,
            final SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {

        try {

            jobData.setDeleteStrategyRunning(true);
            executeInternal(jobData, sourceAndTarget);

        } finally {

            // This runs even if executeInternal throws, so the running flag is reset after a
            // failed delete too.
            jobData.setDeleteStrategyRunning(false);
        }
    }

    private void executeInternal(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {

        final String whatToDelete = SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType());
        final String whatToDeleteCapitalLetter = StringUtils.capitalize(whatToDelete);

        // The order of cases matters. A difference sync returns at once and skips the final
        // "Deleting finished" line, while display-value and from-scratch syncs fall through and
        // still log the current deleted count.
        if (jobData.isDifferenceSync()) {

            log("Not looking for deleted %s because differential synchronization already did that.", whatToDelete);
            return;

        } else if (jobData.isDisplayValueSync()) {

            log("Not looking for deleted %s because this synchronization only updates display values.", whatToDelete);

        } else if (sourceAndTarget.getSince() == null) {

            log("Not looking for %s to delete because the sync. downloads all data from scratch.", whatToDelete);

        } else {

            log("Deleting %s from %s", whatToDelete, sourceAndTarget.getMigration().getTargetName());

            // -1 marks an unknown estimate. Any other value, such as 1234, is printed as
            // "Approximately 1,234 ...".
            if (jobData.getActivityLog().getTotalToDelete() == -1L) {
                log("%s will be deleted. The count is unknown in advanced.", whatToDeleteCapitalLetter);
            } else {
                log(String.format("Approximately %,d %s will be deleted. The final number can differ from this estimation",
                        jobData.getActivityLog().getTotalToDelete(), whatToDelete));
            }
            // The strategy runs first, then the log is saved, then finalizeDelete overwrites the
            // estimate with the real count and saves again.
            executeDeleteStrategy(jobData.getMirrorJobSync().getDeleteType(), jobData, sourceAndTarget);
            updateLog(jobData);
            finalizeDelete(jobData);
        }

        log(String.format("Deleting finished (%,d %s deleted)", jobData.getMirrorJobCounts().getDeletedCount(), whatToDelete));
    }

    @Override
    protected void afterExecute(final MirrorJobData jobData, final SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {

        setPhaseResult(jobData);
    }

    /**
     * Chooses the result key by precedence: difference sync, display-value sync, TRUNCATE, missing
     * since date, then a key built from the type name. TRUNCATE is tested before the since date,
     * so a truncate with no since date still reports its own key and sets no status. For AUDIT the
     * last branch builds "success.deletedAUDIT".
     */
    private void setPhaseResult(final MirrorJobData jobData) {

        final DeleteType deleteType = jobData.getSync().getDeleteType();

        if (jobData.isDifferenceSync()) {

            jobData.getPhaseManager()
                    .setStepAndFinalPhaseResultKey("success.deletedDiffSync",
                            jobData.getMirrorJobCounts().getDeletedCount());

            jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);

        } else if (jobData.isDisplayValueSync()) {

            jobData.getPhaseManager()
                    .setStepAndFinalPhaseResultKey(ResultKeyId.SUCCESS_DID_NOT_RUN_BECAUSE_DV.getKey(),
                            jobData.getMirrorJobCounts().getDeletedCount());

            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_NOT_RUN);
        }

        else if (deleteType == DeleteType.TRUNCATE) {

            jobData.getPhaseManager()
                    .setStepAndFinalPhaseResultKey("success.truncateDeleteStrategy",
                            jobData.getMirrorJobCounts().getDeletedCount());

        } else if (jobData.getSinceDate() == null) {

            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.didNotRunBecauseCleanSync");
            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_NOT_RUN);

        } else {

            jobData.getPhaseManager()
                    .setStepAndFinalPhaseResultKey("success.deleted" + deleteType.name(),
                            jobData.getMirrorJobCounts().getDeletedCount(),
                            DynamicValue.auditDeleteStrategyArchivingPluginSupportEnabled(jobData.getDataArchivingSupport().getArchiveSettings()));
        }
    }

    private void finalizeDelete(final MirrorJobData jobData) {
        final ActivityLogEntity log = jobData.getActivityLog();
        // The estimated total is replaced by the count actually deleted, so later readers of the
        // activity log see the final number.
        log.setTotalToDelete(jobData.getMirrorJobCounts().getDeletedCount());
        updateLog(jobData);
    }

    private void executeDeleteStrategy(final DeleteType deleteType, final MirrorJobData jobData,
            final SourceAndTarget sourceAndTarget) {

        // A null delete type fails here with an IllegalArgumentException, before any strategy
        // lookup.
        Assert.notNull(deleteType, "Delete strategy must be specified to select particular implementation.");

        // Log lines from the strategy get a prefix built from the enum name; for example, a name
        // of AUDIT gives "Audit Delete: ".
        taskLogger.runWithPrefix(StringUtils.capitalize(deleteType.getEnumName().toLowerCase()) + " Delete: ",
                () -> strategy.find(deleteType, DeletingStrategy.class).executeDelete(jobData, sourceAndTarget));
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType requestedDbType,
            final SyncStart source, final Long mirrorDbId) {

        // mirrorDbId plays no part in this decision.
        return migrateDeletedTaskCheck.shouldBeExecuted(type, isDiffSync, requestedDbType, source);
    }

    @Override
    public String getName() {
        return "Delete";
    }

}

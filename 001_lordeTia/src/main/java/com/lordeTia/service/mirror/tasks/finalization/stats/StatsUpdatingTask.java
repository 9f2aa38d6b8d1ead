/*
 * After a sync, records its statistics through StatsUpdater when lordeTia.stats.logToActivityLog
 * is on. It stores the mirror table row counts per target. For a successful activity log with
 * start and end dates, it also stores the duration and processed-record count in the last-week and
 * all-time longest-duration stats. Failures are logged with stack trace and message and are not
 * rethrown. Backup and attachment-backup syncs are excluded.
 */
package com.lordeTia.service.mirror.tasks.finalization.stats;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.stats.StatsUpdater;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StatsUpdatingTask extends BaseMirrorTask {

    public static final String PREFIX = "Stats: ";

    /**
     * Bound from the property at startup; no default is given, so the placeholder must resolve.
     */
    @Value("${lordeTia.stats.logToActivityLog}")
    private boolean enabled;

    @Autowired
    private StatsUpdater statsUpdater;


    @Override
    public void execute(final MirrorJobData jobData) {
        try {
            // Controlled by lordeTia.stats.logToActivityLog; when it is off, only a debug line
            // is written.
            if (!enabled) {
                taskLogger.logDebug("Not updating statistics - they are disabled.", getClass());
                return;
            }

            executeInternal(jobData);

        } catch (Exception e) {
            taskLogger.logStackTrace(e);
            // The exception message is added after the stack trace so the activity log shows the
            // cause in one line.
            log("Failed to update statistics: %s", e.getMessage());
        }
    }

    private void executeInternal(final MirrorJobData jobData) {
        log("Updating statistics.");

        // Counts are written only when a count object exists and reports that counting took place.
        if (jobData.getNumberOfRecordsInMirrorTable() != null && jobData.getNumberOfRecordsInMirrorTable().isCounted()) {
            // With one shared target, a single count is stored under the first source's target
            // name.
            if (jobData.getSourceAndTargetList().allSourcesHaveSingleCommonTarget()) {
                // We are mirroring multiple sources into a single target.
                final var totalNumber = jobData.getNumberOfRecordsInMirrorTable().count(jobData);

                statsUpdater.updateMirrorTableRecordsCount(jobData.getSyncId(), jobData.getSourceAndTargetList().getFirst().getMigration().getTargetName(), totalNumber);

            } else {
                // Each source has a separate target - the number of records must be retrieved separately for every target.
                for (final SourceAndTarget sourceAndTarget : jobData.getSourceAndTargetList()) {
                    // count receives the whole job data on every pass, and each target's name is
                    // stored with the value that call returns.
                    final var totalNumber = jobData.getNumberOfRecordsInMirrorTable().count(jobData);
                    statsUpdater.updateMirrorTableRecordsCount(jobData.getSyncId(), sourceAndTarget.getMigration().getTargetName(), totalNumber);
                }
            }
        }

        // Stats about activity log
        final ActivityLogEntity activityLog = jobData.getActivityLog();
        // Only successful runs with both dates set feed the duration records; failed or unfinished
        // runs leave them untouched.
        if (activityLog != null && activityLog.wasSuccessful()) {
            if (activityLog.getStartDate() != null && activityLog.getEndDate() != null) {
                final long totalMillis = activityLog.getDurationInMilliseconds();

                // The same total and processed-record count go to both the weekly and the all-time
                // longest-duration stats.
                statsUpdater.updateLastWeekLongestDurationStats(totalMillis, activityLog.getNumberOfProcessedRecords());
                statsUpdater.updateLongestDurationEverStats(totalMillis, activityLog.getNumberOfProcessedRecords());
            }
        }

        log("Statistics updated.");
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, Long mirrorDbId) {
        // Every other type runs, whatever the diff-sync flag, database type, start kind or mirror
        // id.
        return type != SnowEntityDefinitionType.BACKUP && // backup
                type != SnowEntityDefinitionType.BACKUP_ATTACHMENT;     // attachment backup
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}

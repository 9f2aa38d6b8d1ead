/*
 * Turns a synchronization's state and its latest activity log into a SynchronizationProgress for
 * the UI. The three public build overloads all funnel into setProgress. That method either returns
 * a zeroed progress that carries only status fields, or maps the log through ActivityLogViewMapper
 * and then works out the processed percentage and two sets of stacked bar percentages (total and
 * actual) for inserted, updated and deleted records. When the log carries diff-key counters, those
 * drive the figures instead of the insert, update and delete totals; when no upfront counts exist,
 * fixed estimates stand in for the total.
 */
package com.lordeTia.service.synchronization.progress;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogEntityMethods;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.dozer.ActivityLogViewMapper;
import com.lordeTia.web.ajax.SynchronizationProgress;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncProgressBuilder {
    /**
     * Assumed totals used when records were counted but the log has no usable counts; the
     * diff-sync estimate is five times the plain one.
     */
    private static final int NO_COUNTS_ESTIMATED_TOTAL = 250_000;
    private static final int NO_COUNTS_ESTIMATED_TOTAL_DIFF_SYNC = 1_250_000;

    private static final int NO_COUNTS_STOP_AT_PERCENT = 75;
    /**
     * Cap for a running sync without counts: 250000 * 75 / 100 = 187500, so the bar stops at 75%
     * of the estimate.
     */
    private static final int NO_COUNTS_STOP_AT = NO_COUNTS_ESTIMATED_TOTAL * NO_COUNTS_STOP_AT_PERCENT / 100;
    /**
     * Same cap for diff syncs: 1250000 * 75 / 100 = 937500.
     */
    private static final int NOT_COUNTS_STOP_AT_DIFF_SYNC = NO_COUNTS_ESTIMATED_TOTAL_DIFF_SYNC * NO_COUNTS_STOP_AT_PERCENT / 100;

    @Autowired
    private ActivityLogViewMapper activityLogViewMapper;

    /**
     * Passes isRunning false and showLastRun true, so a non-null log always goes through the full
     * calculation rather than the zero branch.
     */
    public SynchronizationProgress build(ActivityLogViewEntity activityLogView) {
        return setProgress(activityLogView.getSynchronization().getEntityId(), activityLogView.getSynchronization().isEnabled(),
                false, false, null, null,  activityLogView, true, false);
    }

    public SynchronizationProgress build(SynchronizationViewEntity sync, Boolean showLastRun) {
        // The log is only passed once it is initialized; otherwise it is null, which yields zero
        // progress.
        return setProgress(sync.getEntityId(), sync.isEnabled(), sync.isWaiting(), sync.isRunning(), sync.getRunningSince(),
                sync.getNextStart(),
                sync.isLogInitialized() ? sync.getLastLog() : null, showLastRun, false);
    }

    public SynchronizationProgress buildProgressOfRunningSync(SynchronizationEntity sync, ActivityLogEntity activityLog) {
        // The run start comes from the same log, so the earlier-run check compares that log's end
        // date with its own start date.
        return setProgress(sync.getEntityId(), true, false, true, activityLog.getStartDate(), null, activityLog, true, true);
    }

    /**
     * Build progress of the synchronization based on latest activity log. Or if the log argument is null, just set
     * pure synchronization status with zero progress.
     *
     * @param syncId id of the synchronization
     * @param syncEnabled is sync enabled
     * @param syncWaiting is sync waiting to be started
     * @param isRunning is sync currently running
     * @param isRunningSince the starting date of the latest sync run
     * @param nextStart when will the sync be started next time
     * @param log the last log we should base the progress on
     * @param showLastRun when we should show progress of last run if the sync is not running right now
     * @param replicationStepProgressOnly not used in the calculation
     * @return the built progress
     */
    private SynchronizationProgress setProgress(Long syncId, boolean syncEnabled, boolean syncWaiting, boolean isRunning,
            Date isRunningSince, Date nextStart, ActivityLogEntityMethods log, Boolean showLastRun,
            Boolean replicationStepProgressOnly) {
        // A running sync whose log ended before the current run started holds the previous run's
        // figures, so it is treated as if no log exists yet. For example, running since 10:00 with
        // a log that ended at 09:30 gives true.
        boolean isRunningButLogDoesNotExistYet = isRunning && log != null && log.getEndDate() != null && isRunningSince != null && log.getEndDate().before(isRunningSince);

        SynchronizationProgress progress;
        // Zero progress is used when there is no log, when the log belongs to an earlier run, or
        // when the sync is idle and the last run should not be shown.
        if (log == null || isRunningButLogDoesNotExistYet || (!showLastRun && !isRunning)) {
            if (log != null) {
                // Whatever the mapper copies from the log is kept, except the counts and
                // percentages that setZeroProgress clears afterwards.
                progress = activityLogViewMapper.toSyncProgress(log);
            } else {
                progress = new SynchronizationProgress();
            }
            setCommonFields(syncId, syncEnabled, syncWaiting, isRunning, progress, nextStart);
            setZeroProgress(progress);
            // Overrides the mapped status and start date with those of the current run.
            if (isRunning) {
                progress.setStatus(ActivityLogStatus.RUNNING);
                progress.setStartDate(isRunningSince);
            }
            return progress;
        }

        progress = activityLogViewMapper.toSyncProgress(log);
        setCommonFields(syncId, syncEnabled, syncWaiting, isRunning, progress, nextStart);

        // Sum of the mapped processed counts; it is the processed total for non-diff syncs and
        // decides whether inserted segments appear at all.
        long totalInsertedUpdatedAndDeleted = progress.getInsertedCount() + progress.getUpdatedCount() + progress.getDeletedCount();

        long totalToProcess;
        long totalProcessed;
        long totalToProcessInLog;
        boolean countsAvailable;
        long noCountsStopAt;
        long noCountsEstimatedTotal;

        // The presence of a downloaded-key counter switches measurement to diff keys; a null or -1
        // key total marks the counts as unknown, and a null total is read as 0.
        if (log.getKeysForDiffDownloaded() != null) {
            countsAvailable = log.getTotalKeysForDiff() != null && log.getTotalKeysForDiff() != -1L;
            totalToProcessInLog = log.getTotalKeysForDiff() != null ? log.getTotalKeysForDiff() : 0;
            totalProcessed = log.getKeysForDiffDownloaded();
            noCountsEstimatedTotal = NO_COUNTS_ESTIMATED_TOTAL_DIFF_SYNC;
            noCountsStopAt = NOT_COUNTS_STOP_AT_DIFF_SYNC;
        } else {
            // Any negative planned total marks the counts as unknown; the summed total is only
            // used when countsAvailable holds.
            countsAvailable = log.getTotalToInsert() >= 0 && log.getTotalToUpdate() >= 0 && log.getTotalToDelete() >= 0;
            totalToProcessInLog = log.getTotalToInsert() + log.getTotalToUpdate() + log.getTotalToDelete();
            totalProcessed = totalInsertedUpdatedAndDeleted;
            noCountsEstimatedTotal = NO_COUNTS_ESTIMATED_TOTAL;
            noCountsStopAt = NO_COUNTS_STOP_AT;
        }


        /* Here is where we will calculate the totalToProcess value. */

        boolean recordsCounted = log.getRecordsCounted() != null && log.getRecordsCounted();
        // Failed-run example with no counts: 3000 processed gives a total of 3000 * 100 / 75 =
        // 4000, so the run shows 75%.
        if (recordsCounted && countsAvailable) {
            // Counts available
            totalToProcess = totalToProcessInLog;
        } else if (recordsCounted && isRunning) {
            // Counts for records are not known and the sync is running
            totalToProcess = noCountsEstimatedTotal;
        } else if (recordsCounted && log.getStatus() == ActivityLogStatus.FAILED) {
            // Counts for the records are not known and the sync failed
            totalToProcess = totalProcessed * 100 / NO_COUNTS_STOP_AT_PERCENT;
        } else if (recordsCounted) {
            // Counts for records are not known and we processed all
            totalToProcess = totalProcessed;
        } else if (countsAvailable) {
            // Records were not counted upfront, but the log still has usable totals.
            totalToProcess = totalToProcessInLog;
        } else {
            // No records were counted upfront of the sync run
            totalToProcess = 0;
        }

        // Keeps the total from falling below the processed count. For example, an estimate of
        // 250000 with 300000 processed gives 300000.
        long totalToProcessReal = Math.max(totalProcessed, totalToProcess);

        // With no counts, the percentage is taken against the estimate, and a running sync's
        // processed count is capped. Example: 200000 processed while running becomes 187500 of
        // 250000, which is 75%. A zero total shows 100 for SUCCESSFUL or WARNING and 0 for any
        // other status.
        if (log.getRecordsCounted() != null && log.getRecordsCounted() && !countsAvailable) {
            progress.setProcessedPercentage(totalToProcessReal == 0 ? (log.getStatus() == ActivityLogStatus.SUCCESSFUL || log.getStatus() == ActivityLogStatus.WARNING ? (byte) 100 : (byte) 0)
                    : SynchronizationProgress.toPercentage(isRunning ? Math.min(totalProcessed, noCountsStopAt) : totalProcessed, totalToProcess));
        } else {
            // The share of the processed count in the real total, with the same zero-total rule.
            progress.setProcessedPercentage(totalToProcessReal == 0 ? (log.getStatus() == ActivityLogStatus.SUCCESSFUL || log.getStatus() == ActivityLogStatus.WARNING ? (byte) 100 : (byte) 0)
                    : SynchronizationProgress.toPercentage(totalProcessed, totalToProcessReal));

        }


        /* Here is where we will calculate the progress bars. */
        if (!recordsCounted || (countsAvailable && totalToProcessReal == 0)) {
            // The total bars stay empty when records were not counted upfront, or were counted to
            // zero.
            progress.setTotalBarInsertedPercentage((byte) 0);
            progress.setTotalBarUpdatedPercentage((byte) 0);
            progress.setTotalBarDeletedPercentage((byte) 0);
        } else {
            if (countsAvailable) {
                // Uses the larger of planned and done, so an overrun still shows; the deleted
                // segment is capped so that updated plus deleted never exceeds 100.
                progress.setTotalBarUpdatedPercentage(SynchronizationProgress.toPercentage(Math.max(log.getTotalToUpdate(), log.getUpdatedCount()), totalToProcessReal));
                progress.setTotalBarDeletedPercentage((byte) Math.min(100 - progress.getTotalBarUpdatedPercentage(), SynchronizationProgress.toPercentage(Math.max(log.getTotalToDelete(), log.getDeletedCount()), totalToProcessReal)));
            } else {
                // Without counts, updated and deleted each get a fixed 33, which leaves 100 - 33 -
                // 33 = 34 for inserted.
                progress.setTotalBarUpdatedPercentage((byte) 33);
                progress.setTotalBarDeletedPercentage((byte) 33);
            }
            // Inserted fills the remainder, but only while running or once something was
            // processed; otherwise it is 0.
            progress.setTotalBarInsertedPercentage(
                    SynchronizationProgress.convertToPercentage(isRunning || totalInsertedUpdatedAndDeleted != 0 ? 100L - progress.getTotalBarUpdatedPercentage() - progress.getTotalBarDeletedPercentage() : 0L));
        }


        // Actual bars show work done so far. Inserted is the processed percentage minus updated
        // and deleted; for example, 60 - 20 - 10 = 30.
        byte actualBarUpdatedPercentage = SynchronizationProgress.toPercentage(progress.getUpdatedCount(), totalToProcessReal);
        byte actualBarDeletedPercentage = (byte) Math.min(100 - actualBarUpdatedPercentage, SynchronizationProgress.toPercentage(progress.getDeletedCount(), totalToProcessReal));
        progress.setActualBarInsertedPercentage(SynchronizationProgress.convertToPercentage(isRunning || totalInsertedUpdatedAndDeleted != 0
                ? ((long) progress.getProcessedPercentage() - actualBarUpdatedPercentage - actualBarDeletedPercentage)
                : 0L));
        progress.setActualBarUpdatedPercentage(actualBarUpdatedPercentage);
        progress.setActualBarDeletedPercentage(actualBarDeletedPercentage);

        // Counts are copied straight from the log, overwriting the mapped values.
        progress.setInsertedCount(log.getInsertedCount());
        progress.setUpdatedCount(log.getUpdatedCount());
        progress.setDeletedCount(log.getDeletedCount());
        progress.setTotalProcessed(totalProcessed);
        if (countsAvailable) {
            // The total is only exposed when real counts exist; otherwise the mapped value stays.
            progress.setTotalToProcess(totalToProcessReal);
        }

        return progress;
    }

    /**
     * Applied in both paths before any percentage work; serverTime is stamped at the moment of
     * building.
     */
    private void setCommonFields(Long syncId, boolean syncEnabled, boolean syncWaiting, boolean isRunning, SynchronizationProgress progress, Date nextStart) {
        progress.setEnabled(syncEnabled);
        progress.setRunning(isRunning);
        progress.setWaiting(syncWaiting);
        progress.setSynchronizationId(syncId);
        progress.setServerTime(new Date());
        progress.setNextStart(nextStart);
    }

    /**
     * Clears every count and bar so that a mapped log leaves no stale figures.
     */
    private void setZeroProgress(SynchronizationProgress progress) {
        progress.setInsertedCount(0L);
        progress.setUpdatedCount(0L);
        progress.setDeletedCount(0L);
        progress.setTotalToProcess(0L);
        progress.setTotalProcessed(0L);
        progress.setProcessedPercentage((byte) 0);
        progress.setActualBarInsertedPercentage((byte) 0);
        progress.setActualBarUpdatedPercentage((byte) 0);
        progress.setActualBarDeletedPercentage((byte) 0);
        progress.setTotalBarInsertedPercentage((byte) 0);
        progress.setTotalBarUpdatedPercentage((byte) 0);
        progress.setTotalBarDeletedPercentage((byte) 0);
    }
}

package com.lordeTia.service.mirror.migration;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.scheduler.SyncStart;

/**
 * The purpose of this enumeration is to distinguish between different sync types for the sake of understanding logs.
 * <pre>
 * FULL: Synchronization cleared target before syncing (final target state is same as target state before the sync).
 * INCREMENTAL: Standard incremental synchronization (no columns changes)
 * DIFFERENTIAL: Synchronization compared differences between source and target.
 * CONSISTENCY_CHECK: Synchronization just checked if rows changes, no real data were changed.
 * DISPLAY_VALUE: Displays values sync
 * </pre>
 *
 */
public enum MigrationType {
    FULL,
    INCREMENTAL,
    DIFFERENTIAL,
    CONSISTENCY_CHECK,
    DISPLAY_VALUE;

    /**
     * Used only to label logs; the checks run in order, so the first matching flag wins.
     */
    public static MigrationType getFromJobData(MirrorJobData jobData) {
        if (jobData.isDifferenceSync()) {
            return DIFFERENTIAL;
        }
        if (jobData.isConsistencyCheckSync()) {
            return CONSISTENCY_CHECK;
        }
        if (jobData.isDisplayValueSync()) {
            return DISPLAY_VALUE;
        }
        // Any of these makes the sync FULL: clean-and-sync mode, no start date, or TRUNCATE
        // deletion.
        if (jobData.getSyncStart().getMode() == SyncStart.Mode.CLEAN_AND_SYNC
            || jobData.getSynchronizeFromDate() == null
            || jobData.getMirrorJobSync().getDeleteType() == DeleteType.TRUNCATE) {
            return FULL;
        }
        return INCREMENTAL;
    }
}

package com.lordeTia.service.logs;

import java.util.Collection;

/**
 * Service used to trigger {@link ActivityLogsCleanupJob}. It does not run the cleanup code directly.
 */
public interface ActivityLogCleanerTrigger {

	/**
	 * Fire up the cleaning job.
	 */
	void triggerCleaningJob();

    /**
     * Fire up the cleaning job after synchronization removal was initiated. Does not guarantee the synchronization
     * was removed though.
     *
     * @param syncId Synchronization id.
     * @param deleteActivityLogFiles If true, deletes activity log files of the provided synchronization.
     */
    void triggerCleaningJobAfterSyncRemoval(Long syncId, Boolean deleteActivityLogFiles);

	/**
	 * Similar to
	 * {@link #triggerCleaningJobAfterSyncRemoval(Long, Boolean)} but works with
	 * multiple synchronizations.
	 */
	void triggerCleaningJobAfterSyncRemoval(Collection<Long> syncIds, Boolean deleteActivityLogFiles);
}

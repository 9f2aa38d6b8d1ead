package com.lordeTia.service.logs;

import java.util.Collection;

/**
 * Service responsible for cleaning logs.
 */
public interface ActivityLogCleaner {

	/**
	 * Perform cleanup using activity logs retention configuration.
	 */
	void clean();

	/**
	 * Cleans up data left behind after one or more synchronizations have been removed: activity logs in the
	 * database, data storage entities and, optionally, activity log files on the filesystem.
	 */
	void cleanAfterDeletion(Collection<Long> syncIds, boolean deleteActivityLogFiles);

	/**
	 * Deletes all log files belonging to a synchronization (used during deletion of a synchronization).
	 */
	void cleanAllLogFromFileSystemBySyncId(Long syncId);

}

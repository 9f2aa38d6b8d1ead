/*
 * Write side of the statistics: full rebuilds, the one-time initialization flag, updates as runs
 * finish, and removal of a deleted synchronization's counts.
 */
package com.lordeTia.service.stats;

public interface StatsUpdater
{
	void initMirrorTableRecordCount();

	void initLongestDurationsLastWeek();

	void initLongestDurationsEver();

	void markInitialized();

	void updateMirrorTableRecordsCount(Long syncId, String mirrorTableName, Long numberOfRows);

	void updateLastWeekLongestDurationStats(long duration, long numberOfRecords);

	void updateLongestDurationEverStats(long duration, long numberOfRecords);

	void deleteCountsByReferenceId(Long referenceId);
}

/*
 * Reads the statistics that the stats summary reports from the configuration database. It gathers
 * synchronization counts by entity type plus failed ones, and scheduler counts by schedule type
 * with the smallest periodic interval, separately for incremental and full-load schedulers. It
 * also returns the stored top mirror table sizes and longest durations. Two configured limits cap
 * the length of the returned lists. getSyncsCounts runs outside any transaction and opens a
 * read-only transaction per query through the executor, while each other method runs in one
 * read-only transaction.
 */
package com.lordeTia.service.stats;

import com.lordeTia.dao.SchedulerDao;
import com.lordeTia.dao.StatsCountDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.domain.stats.StatsCountType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.dto.CountsByType;
import com.lordeTia.dto.SchedulersCount;
import com.lordeTia.dto.SyncsCount;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfigDatabaseStatsLoader implements StatsLoader
{
	@Autowired
	private SynchronizationDao syncDao;

	@Autowired
	private SchedulerDao schedulerDao;

	@Autowired
	private StatsCountDao statsCountDao;

	/**
	 * Caps how many mirror table counts findBiggestMirrorTablesCounts returns.
	 */
	@Value("${lordeTia.stats.activityLogs.maxMirrorTablesCountsShown}")
	private Integer maxMirrorTablesCountsShown;

	/**
	 * Same property the updater uses to trim stored longest durations, so this loader never asks
	 * for more entries than are kept.
	 */
	@Value("${lordeTia.stats.activityLogs.maxLongestRunningKept}")
	private Integer maxLongestRunningKept;

	@Autowired
	private TransactionalCallbackExecutor transactionalCallbackExecutor;

	@Override
	@Transactional(propagation = Propagation.NEVER)
	public SyncsCount getSyncsCounts()
	{
		CountsByType<SnowEntityDefinitionType> counts = transactionalCallbackExecutor
			.queryInReadOnlyTransaction(() -> syncDao.countsByType());

		Long tableCount = counts.getNumber(SnowEntityDefinitionType.TABLE);
		Long viewCount = counts.getNumber(SnowEntityDefinitionType.VIEW);
		Long attachmentCount = counts.getNumber(SnowEntityDefinitionType.ATTACHMENT);
		Long backupCount = counts.getNumber(SnowEntityDefinitionType.BACKUP);
		Long backupAttachmentCount = counts.getNumber(SnowEntityDefinitionType.BACKUP_ATTACHMENT);

		Long failedCount = transactionalCallbackExecutor
			.queryInReadOnlyTransaction(() -> syncDao.getCountByStatus(ActivityLogStatus.FAILED));

		// The total comes from counts.getSum(), not from adding the five per-type values above.
		return new SyncsCount(
			counts.getSum(),
			tableCount,
			viewCount,
			attachmentCount,
			backupCount,
			backupAttachmentCount,
			failedCount);
	}

	@Override
	@Transactional(readOnly = true)
	public SchedulersCount getIncrementalLoadSchedulerCounts()
	{
		// Both scheduler queries run in this method's single read-only transaction.
		CountsByType<SchedulerDefinitionType> counts = schedulerDao.incrementalSchedulersCounts();

		// Smallest interval among periodic incremental schedulers; it is passed as the last field
		// of SchedulersCount.
		Long minPeriodicInterval = schedulerDao.minIncrementalLoadPeriodicInterval();

		return new SchedulersCount(counts.getSum(),
			counts.getNumber(SchedulerDefinitionType.MANUALLY),
			counts.getNumber(SchedulerDefinitionType.DAILY),
			counts.getNumber(SchedulerDefinitionType.PERIODICALLY),
			counts.getNumber(SchedulerDefinitionType.WEEKLY),
			counts.getNumber(SchedulerDefinitionType.CRON),
			minPeriodicInterval);
	}

	@Override
	@Transactional(readOnly = true)
	public SchedulersCount getFullLoadSchedulerCounts()
	{
		// Same shape as the incremental variant, but queries full-load schedulers.
		CountsByType<SchedulerDefinitionType> counts = schedulerDao.fullLoadSchedulersCounts();

		Long minPeriodicInterval = schedulerDao.minFullLoadPeriodicInterval();

		return new SchedulersCount(counts.getSum(),
			counts.getNumber(SchedulerDefinitionType.MANUALLY),
			counts.getNumber(SchedulerDefinitionType.DAILY),
			counts.getNumber(SchedulerDefinitionType.PERIODICALLY),
			counts.getNumber(SchedulerDefinitionType.WEEKLY),
			counts.getNumber(SchedulerDefinitionType.CRON),
			minPeriodicInterval);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Long> findBiggestMirrorTablesCounts()
	{
		return statsCountDao.findBiggestMirrorTablesCounts(maxMirrorTablesCountsShown);
	}

	@Override
	@Transactional(readOnly = true)
	public List<StatsCountEntity> findLongestDurationsLastWeek()
	{
		// Returns at most maxLongestRunningKept last-week entries, as written by the updater.
		return statsCountDao.findByType(StatsCountType.LONGEST_DURATION_LAST_WEEK, maxLongestRunningKept);
	}

	@Override
	@Transactional(readOnly = true)
	public List<StatsCountEntity> findLongestDurationsEver()
	{
		return statsCountDao.findByType(StatsCountType.LONGEST_DURATION_EVER, maxLongestRunningKept);
	}
}

/*
 * Maintains the stats count records that ConfigDatabaseStatsLoader reads. The init methods rebuild
 * from scratch: mirror table row counts come from each mirror database, and longest durations come
 * from successful activity logs. The update methods adjust the stored values as runs finish.
 * markInitialized writes the user-defined property that StatsJob checks, so the full rebuild
 * happens only until it is set. Class-level @Transactional puts each public method in a
 * transaction, so a remove-then-persist rebuild commits together.
 */
package com.lordeTia.service.stats;

import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.MirrorTableDao;
import com.lordeTia.dao.StatsCountDao;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.dto.MirrorTableNameAndSyncId;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.domain.stats.StatsCountType;
import com.lordeTia.dto.LongestRun;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ConfigDatabaseStatsUpdater implements StatsUpdater
{
	private static final Logger logger = LoggerFactory.getLogger(ConfigDatabaseStatsUpdater.class);

	@Autowired
	private MirrorTableDao mirrorTableDao;

	@Autowired
	private StatsCountDao statsCountDao;

	@Autowired
	private MirrorDatabases mirrorDatabases;

	/**
	 * Limits how many longest-duration entries are stored per type, and sets the page size used to
	 * fetch them.
	 */
	@Value("${lordeTia.stats.activityLogs.maxLongestRunningKept}")
	private int maxLongestRunningKept;

	@Autowired
	private ConfigService configService;

	@Autowired private ActivityLogService activityLogService;

	public void initMirrorTableRecordCount()
	{
		for (MirrorTableNameAndSyncId mirrorTableNameAndSyncId : mirrorTableDao.loadAllMirrorTableNameAndSyncId())
		{
			Long syncId = mirrorTableNameAndSyncId.getSyncId();
			String name = mirrorTableNameAndSyncId.getName();
			logger.info("Initializing mirror table stats: syncId={}, mirrorTableName={}", syncId, name);

			// Passing null makes updateMirrorTableRecordsCount count the rows in the mirror
			// database itself.
			updateMirrorTableRecordsCount(syncId, name, null);
		}
	}

	public void initLongestDurationsLastWeek()
	{
		Date lastWeekDate = DateUtils.getLastWeekDate();
		List<LongestRun> longestDurations = getLongestRuns(lastWeekDate);
		initLongestDurations(StatsCountType.LONGEST_DURATION_LAST_WEEK, longestDurations);
	}

	public void initLongestDurationsEver()
	{
		List<LongestRun> longestRuns = getLongestRuns(null);
		initLongestDurations(StatsCountType.LONGEST_DURATION_EVER, longestRuns);
	}

	private void initLongestDurations(StatsCountType type, List<LongestRun> longestDurations)
	{
		// Old entries of this type are removed first, so the list is replaced rather than appended
		// to; other types stay untouched.
		statsCountDao.removeAllByType(type);

		for (LongestRun longestRun : longestDurations)
		{
			logger.info("Longest duration: {}", longestRun);
			statsCountDao.persist(new StatsCountEntity(type, longestRun.getDuration(), longestRun.getRecords()));
		}
	}

	/**
	 * Builds a filter for successful runs, optionally narrowed by a LAST_RUN date condition,
	 * sorted by duration descending and limited to one page. The result is therefore the top N
	 * longest runs; when endDateFrom is null, only the status condition applies.
	 */
	private List<LongestRun> getLongestRuns(Date endDateFrom)
	{
		LordeTiaFilter logFilter = new SynchronizationsFilter();
		Condition c = SynchronizationFilterHelper.createNewStatusConditionItem(SynchronizationStatus.SUCCESSFUL);
		ConditionGroup cg = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);

		ConditionGroup cg2 = null;
		if (endDateFrom != null)
		{
			Condition c2 = SynchronizationFilterHelper.createNewDateConditionItem(endDateFrom,
				ConditionEntry.LAST_RUN);
			cg2 = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c2);
		}
		if (cg2 != null)
		{
			// The status group and the date group are combined with AND, so both must match.
			ConditionGroup resultGroup = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.AND, cg, cg2);

			logFilter.setFilterConditions(resultGroup);
		}
		else
		{
			logFilter.setFilterConditions(cg);
		}

		logFilter.setOrderBy(new String[] {"duration"});
		logFilter.setAscending(new Boolean[] {false});

		// Page 1 with size maxLongestRunningKept; with 5 kept, only the five longest runs are
		// fetched and mapped.
		logFilter.setPageInfo(new PageInfo(1, maxLongestRunningKept));
		List<ActivityLogViewEntity> logs = activityLogService.getActivityLogsList(logFilter);

		List<LongestRun> longestRuns = new ArrayList<>(logs.size());
		for (ActivityLogViewEntity log : logs)
		{
			longestRuns.add(new LongestRun(log.getDuration(), log.getTotal()));
		}

		return longestRuns;
	}

	public void markInitialized()
	{
		Properties properties = new Properties();
		// StatsJob reads this same key to decide whether to run the one-time initialization.
		properties.setProperty("lordeTia.stats.initialized", Boolean.TRUE.toString());

		configService.createOrUpdatePropertiesUserDefined(properties);
	}

	public void updateMirrorTableRecordsCount(Long syncId, String mirrorTableName, Long numberOfRows)
	{
		Long numberOfRowsToSet = numberOfRows;
		// A null count means it is unknown, so the rows are counted through the sync's mirror
		// database service with empty conditions.
		if (numberOfRowsToSet == null)
		{
			numberOfRowsToSet = mirrorDatabases.findBySyncId(syncId).
				getMirrorDatabaseService().getNumberOfRows(mirrorTableName, Conditions.empty());
		}

		// The count is stored per syncId, updating the existing record or inserting a new one.
		statsCountDao.upsertMirrorTableCount(syncId, numberOfRowsToSet);
	}

	public void updateLastWeekLongestDurationStats(long duration, long numberOfRecords)
	{
		updateLongestDurationStats(duration,
			numberOfRecords,
			StatsCountType.LONGEST_DURATION_LAST_WEEK,
			maxLongestRunningKept);
	}

	public void updateLongestDurationEverStats(long duration, long numberOfRecords)
	{
		updateLongestDurationStats(duration,
			numberOfRecords,
			StatsCountType.LONGEST_DURATION_EVER,
			maxLongestRunningKept);
	}

	/**
	 * Persists the new run only if it ranks within the top maxStatsKept by duration, and removes
	 * stored entries pushed past that rank. Example with 3 kept and stored 90, 60, 30: a new 45
	 * sorts to 90, 60, 45, 30; it sits at index 2 and is persisted, and 30 at index 3 is removed.
	 * A new 10 lands at index 3, so it is neither persisted nor removed.
	 */
	private void updateLongestDurationStats(long duration,
											long numberOfRecords,
											StatsCountType type,
											int maxStatsKept)
	{
		StatsCountEntity newStatsCount = new StatsCountEntity(type, duration, numberOfRecords);

		// Fetches every stored entry of the type without a limit; the returned list must be
		// mutable because add is called on it.
		List<StatsCountEntity> durations = statsCountDao.findByType(type);
		durations.add(newStatsCount);

		// Reversing the ascending count comparator puts the longest first. List.sort is stable, so
		// on a tie the appended new entry stays after existing equal ones.
		durations.sort(Collections.reverseOrder(new StatsCountByNumberComparator()));
		for (int i = 0; i < maxStatsKept; i++)
		{
			// Identity (==) finds the exact new object; it occurs once in the list, so it is
			// persisted at most once.
			if (i < durations.size() && newStatsCount == durations.get(i))
			{
				statsCountDao.persist(newStatsCount);
			}
		}

		for (int i = maxStatsKept; i < durations.size(); i++)
		{
			// The new entry is skipped because it was never persisted, so there is nothing to
			// remove.
			if (newStatsCount != durations.get(i))
			{
				statsCountDao.remove(durations.get(i));
			}
		}
	}

	/**
	 * Called by StatsUpdaterSyncDeleted with the deleted sync's entity id.
	 */
	public void deleteCountsByReferenceId(Long referenceId)
	{
		statsCountDao.deleteCountsByReferenceId(referenceId);
	}
}

/*
 * Removes old activity logs from the filesystem and the database, and clears data left behind by
 * deleted synchronizations. clean() computes a cutoff date from the retention setting and loads a
 * LogToKeepList at most once; the filesystem and database steps share that list. On disk, each
 * synchronization keeps its files from a boundary log file onward. Directories of synchronizations
 * that no longer exist are pruned by the cutoff date, and empty directories are then removed. The
 * orphan removals in OrphanedDataStorageRemoval run last. cleanAfterDeletion instead targets
 * specific sync ids: database logs, data storage entities and, optionally, their log directories.
 */
package com.lordeTia.service.logs;

import com.lordeTia.dto.LogToKeep;
import com.lordeTia.dto.LogToKeepList;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.logger.file.AbsoluteLogBaseDirPathProvider;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.collections.CollectionUtils;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityLogCleanerImpl implements ActivityLogCleaner {

	private static final Logger logger = LoggerFactory.getLogger(ActivityLogCleanerImpl.class);

	@Value("${lordeTia.logs.retention.active}")
	private boolean enabled;

	@Value("${lordeTia.logs.retention.cleanupFilesystem}")
	private boolean cleanupFilesystemEnabled;

	@Value("${lordeTia.logs.retention.cleanupDb}")
	private boolean cleanupDbEnabled;

	@Value("${lordeTia.logs.retention.cleanupAfter}")
	private int cleanupAfterInDays;

	@Value("${lordeTia.logs.retention.cleanupOrphanedDataStorage}")
	private boolean cleanupOrphanedDataStorageEntities;

	@Value("${lordeTia.logs.retention.cleanupBatchSize}")
	private int cleanupBatchSize;

	@Autowired
	private AbsoluteLogBaseDirPathProvider absoluteLogBaseDirPathProvider;

	@Autowired
	private ActivityLogService activityLogService;

	@Autowired
	private SynchronizationService synchronizationService;

	@Autowired
	private DateUtils dateUtils;

	@Autowired
	private SncDateHelper sncDateHelper;

	@Autowired
	private OrphanedDataStorageRemoval orphanedDataStorageRemoval;

	/**
	 * NEVER makes Spring reject a call made inside an active transaction, so every step runs
	 * outside any caller's transaction; OrphanedDataStorageRemoval opens its own transaction for
	 * each batch.
	 */
	@Transactional(propagation = Propagation.NEVER)
	@Override
	public void clean() {
		String logDirPath = absoluteLogBaseDirPathProvider.getAbsolutePath();

		if (!enabled) {
			logger.info("Not cleaning up the activity logs because this feature is not enabled.");

			return;
		}

		DateTime from = getDeleteFrom();
		// Starts as null so that initDeleteBy loads the list only in the first enabled branch and
		// the second branch reuses it.
		LogToKeepList deleteBy = null;

		logger.info("Cleaning up activity logs older than {}. Retention period: {}.",
				sncDateHelper.formatDate(from.toDate()), cleanupAfterInDays);

		if (cleanupFilesystemEnabled) {

			logger.info("Cleaning up activity logs from filesystem. Activity logs directory: {}", logDirPath);

			deleteBy = initDeleteBy(deleteBy, from.toDate());

			try {

				logger.info("Cleaning activity logs of existing synchronizations.");

				// For each entry, the file named after the boundary activity log id marks where
				// retention starts, and its modification time becomes that directory's cutoff.
				for (LogToKeep logToKeep : deleteBy) {
					// The directory for a synchronization is the base path plus its id, for
					// example base "/logs" and id 42 give "/logs/42".
					File dir = new File(logDirPath + File.separator + logToKeep.getSyncId());

					if (!dir.isDirectory()) {
						logger.info("Not cleaning activity logs for synchronization (id={}) because '{}' is not a directory.",
								logToKeep.getSyncId(), dir);

						continue;
					}

					String firstFileToKeepName = logToKeep.getActivityLogId() + ".log";

					// The TrueFileFilter directory filter makes the search recursive. Exactly one
					// match is required, so a missing or duplicated boundary file makes the loop
					// skip that synchronization instead of guessing.
					Collection<File> files = FileUtils.listFiles(dir, new NameFileFilter(firstFileToKeepName),
							TrueFileFilter.INSTANCE);

					if (files.size() != 1) {
						logger.trace("Not cleaning activity logs for synchronization (id={}) because '{}' could not be located inside '{}'.",
								logToKeep.getSyncId(), firstFileToKeepName, dir.getAbsolutePath());

						continue;
					}

					File firstFileToKeep = files.iterator().next();

					logger.info("For synchronization (id={}) cleaning up activity logs older than {} from '{}'.",
							logToKeep.getSyncId(), firstFileToKeep.getAbsolutePath(), dir.getAbsolutePath());

					// OlderFileFilter is strictly older-than, so the boundary file itself and any
					// file with the same timestamp are kept.
					cleanup(dir, firstFileToKeep.lastModified());
				}

				File logDirFile = new File(logDirPath);

				if (logDirFile.isDirectory()) {
					logger.info("Cleaning activity logs of already deleted synchronizations.");

					// Cleaning up activity logs of deleted synchronizations.
					List<String> syncIds = CollectionUtils.toString(synchronizationService.findAllIds());
					Collection<File> subDirs = FileSystemUtils.getSubDirectories(logDirFile,
							new NameExclusionsDirFilter(syncIds));

					for (File dir : subDirs) {
						logger.info("For synchronization (id={}) cleaning up activity logs older than {}.",
								dir.getName(), from);

						// These directories have no boundary log, so the day-based cutoff is
						// applied directly as epoch milliseconds.
						cleanup(dir, from.getMillis());
					}
				} else {
					logger.info("Not cleaning activity logs of already deleted synchronizations because '{}' is not a directory.",
							logDirPath);
				}

				if (logDirFile.isDirectory()) {
					// This runs after the deletions so that directories emptied by them are
					// removed too.
					FileSystemUtils.deleteEmptyDirectories(logDirFile);
				} else {
					logger.info("Not cleaning empty directories because '{}' is not a directory.", logDirPath);
				}
			} catch (Exception e) {
				logger.error("Error occurred during activity logs cleanup.", e);
			}

			logger.info("Cleaned up activity logs from filesystem.");
		} else {
			logger.info("Not cleaning up activity logs from filesystem because the feature is not enabled.");
		}

		if (cleanupDbEnabled) {

			logger.info("Cleaning up activity logs from database.");

			// If the filesystem step already ran, this reuses its list; otherwise the list is
			// loaded here with the same cutoff.
			deleteBy = initDeleteBy(deleteBy, from.toDate());

			activityLogService.deleteOldActivityLogs(deleteBy, cleanupBatchSize);

			logger.info("Cleaned up activity logs from database.");
		} else {
			logger.info("Not cleaning up activity logs from database because the feature is not enabled.");
		}

		logger.info("Cleaning up orphaned activity log entities.");

		// Runs whenever the feature is enabled, whatever the filesystem and database flags are.
		long orphanedActivityLogsDeletedCount = orphanedDataStorageRemoval.removeOrphanedActivityLogs();

		logger.info("Cleaned up orphaned activity log entities: {}.", orphanedActivityLogsDeletedCount);

		if (cleanupOrphanedDataStorageEntities) {
			logger.info("Cleaning up orphaned data storage entities.");

			long orphansDeletedCount = orphanedDataStorageRemoval.removeDataStorageBySyncId();

			logger.info("Cleaned up orphaned data storage entities: {}.", orphansDeletedCount);
		} else {
			logger.info("Not cleaning up orphaned data storage entities because the feature is disabled.");
		}
	}

	/**
	 * Returns the start of today minus the retention period.
	 */
	private DateTime getDeleteFrom() {
		DateTime now = new DateTime(dateUtils.getCurrentDate());

		// We are interested in days, not actual hours.
		DateTime startOfToday = now.withTimeAtStartOfDay();

		// For example, at 14:20 on day D with a retention of 30, the result is 00:00 on day D
		// minus 30. Every run on the same day therefore uses the same cutoff.
		return startOfToday.minusDays(cleanupAfterInDays);
	}

	/**
	 * Deletes files under <code>dir</code> which are older than <code>from</code>.
	 */
	private void cleanup(File dir, long from) {
		// The directory filter accepts every subdirectory, so old files are removed at any depth
		// below the synchronization directory.
		OlderFileFilter oldFileFilter = new OlderFileFilter(from);
		Iterator<File> filesAndDirsToDelete = FileUtils.iterateFiles(dir, oldFileFilter, TrueFileFilter.INSTANCE);

		FileSystemUtils.deleteQuietly(IteratorUtils.toList(filesAndDirsToDelete));
	}

	/**
	 * Returns <code>logsToKeep</code> if it is already loaded, otherwise loads the logs to keep information from
	 * the database.
	 */
	private LogToKeepList initDeleteBy(LogToKeepList logsToKeep, Date maxStartDate) {
		// A non-null argument is returned unchanged, which makes the database lookup happen at
		// most once per clean() run.
		if (logsToKeep != null) {
			return logsToKeep;
		}

		LogToKeepList result = new LogToKeepList();

		for (Long syncId : synchronizationService.findAllIds()) {
			// One lookup per synchronization. A null result adds no entry, so the boundary pass
			// leaves that synchronization's directory untouched.
			LogToKeep logToKeep = activityLogService.prepareDeleteByLogsOlderThanLastSuccessfulOrWarning(syncId, maxStartDate);

			if (logToKeep != null) {
				result.add(logToKeep);
			}
		}

		return result;
	}

	@Override
	public void cleanAfterDeletion(Collection<Long> syncIds, boolean deleteActivityLogFiles) {
		// A null or empty collection is a no-op, and no database or file work is done.
		if (syncIds == null || syncIds.isEmpty()) {
			return;
		}

		// This call takes no ids, so it removes logs of all deleted synchronizations, not just the
		// ones passed in.
		activityLogService.deleteAllActivityLogsOfDeletedSync();

		syncIds.forEach(syncId -> {
			orphanedDataStorageRemoval.removeDataStorageBySyncId(syncId);
		});

		if (deleteActivityLogFiles) {
			syncIds.forEach(this::cleanAllLogFromFileSystemBySyncId);
		}
	}

	@Override
	public void cleanAllLogFromFileSystemBySyncId(Long syncId) {
		logger.info("Cleaning all activity logs for synchronization id={}", syncId);

		String logDirPath = absoluteLogBaseDirPathProvider.getAbsolutePath();

		File dir = new File(logDirPath + File.separator + syncId);

		if (!dir.isDirectory()) {
			logger.info("[syncId={}] Nothing to clean because '{}' is not a directory.", syncId, dir);

			return;
		}

		try {
			// A failed delete is only logged, and the "finished" message below is logged in either
			// case.
			FileSystemUtils.deleteDirectory(dir);
		} catch (LordeTiaException e) {
			logger.error("Failed to delete {}", dir.getAbsolutePath(), e);
		}

		logger.info("Cleaning {} finished.", dir.getAbsolutePath());
	}
}

/*
 * Deletes intermediary files from cloud storage whose sync ID belongs to no existing
 * synchronization. clean() returns early when cleanup is disabled or when file names carry no sync
 * ID. Otherwise it runs a non-recursive deleteIf without row counting under a SafeGuard token for
 * multiple syncs, then logs how many files were deleted. Any exception is logged and counted as
 * zero deletions, so clean() does not throw from the delete step. StorageInfo only supplies
 * capitalized database and file-system names for the log lines.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.mirrordb.intermediaryFile.ExistingSyncIds;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFilesCleaner;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileName;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CloudStorageCleanerImpl implements IntermediaryFilesCleaner {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final StorageInfo storageInfo;

	/**
	 * The bean is optional, so this field may stay null.
	 */
	@Autowired(required = false)
	@Qualifier("cloudStorage")
	private CloudStorage cloudStorage;

	@Autowired
	private SafeGuard safeGuard;

	@Autowired
	private IntermediaryFileConfig intermediaryFileConfig;

	@Autowired
	private CloudDataFileNaming cloudDataFileNaming;

	@Autowired
	private SynchronizationService syncService;

	public CloudStorageCleanerImpl(StorageInfo storageInfo) {
		this.storageInfo = storageInfo;
	}

	public record StorageInfo(DatabaseType databaseType, DatabaseType fileSystemType) {
		String dbInfo() {
			return info(databaseType());
		}

		String fsInfo() {
			return info(fileSystemType);
		}

		/**
		 * Capitalizes only the first letter of the type code, so a code "abc" is logged as "Abc".
		 */
		private String info(DatabaseType fileSystemType) {
			return StringUtils.capitalize(fileSystemType.getCode());
		}
	}

	@Override
	public void clean() {
		if (!intermediaryFileConfig.isCleanupEnabled()) {
			logger.debug("Not running {} because it is disabled.", getClass().getSimpleName());
			return;
		}

		// no sync IDs in file name. Result of a synchronization could be wrongly deleted.
		if (!cloudDataFileNaming.containsSyncId()) {
			logger.debug("Not running {} because it does use intermediary files prefixed with sync id.", getClass().getSimpleName());
			return;
		}

		logger.info("Started.");

		CloudStorage.DeleteResult deletedResult;
		try {
			// Row counting is off because only filesDeleted of the result is used, in the final
			// log line.
			CloudStorage.DeleteOptions deleteOptions = CloudStorage.DeleteOptions.builder()
				.setRecursive(false)
				.setDeleteCountConfig(CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS)
				.build();

			// deleteIf is marked @UnsafeOperation in CloudStorage, so it runs through the
			// SafeGuard with the INTERMEDIARY_FILE_DELETE token.
			deletedResult = safeGuard.withTokenForMultipleSyncs(SafeGuardToken.INTERMEDIARY_FILE_DELETE).query(()
				-> cloudStorage.deleteIf(createDoesNotContainSyncIdChecker(), deleteOptions));

		} catch (Exception e) {
			// A zero result lets the closing log line run the same way after a failure.
			deletedResult = new CloudStorage.DeleteResult(0, Counts.ZERO);
			logger.warn("Failed to cleanup {} intermediary CSV files from {}"
				, storageInfo.dbInfo()
				, storageInfo.fileSystemType()
				, e);
		}

		logger.info("Finished cleaning up {} intermediary files from {}. Files deleted: {}"
			, storageInfo.dbInfo()
			, storageInfo.fsInfo()
			, deletedResult.filesDeleted());
	}

	private Predicate<String> createDoesNotContainSyncIdChecker() {
		// Created once per clean() run and captured by the predicate, so every file name checked
		// in this deletion uses the same instance.
		ExistingSyncIds existingSyncIds = new ExistingSyncIds(syncService);

		// A file is deleted only when its name is a valid intermediary file name and its extracted
		// sync ID is not known. A name without an extractable ID passes null to exists.
		return fileName -> IntermediaryFileName.isValid(fileName)
			&& !existingSyncIds.exists(cloudDataFileNaming.extractSyncId(fileName).orElse(null));
	}
}

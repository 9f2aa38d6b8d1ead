/*
 * Enumerates the kinds of background process, each carrying the message key used to name it. A
 * static method gives a separate key for processes that are not one of these constants. The nested
 * map type builds the job data for an H2 migration from two file paths when it is constructed.
 */
package com.lordeTia.service.async;

import org.quartz.JobDataMap;

public enum AsyncProcessType {

	BULK_CREATE_SYNCHRONIZATION("application.async.bulkCreateSynchronization"), 
	IMPORT_SYNCHRONIZATION("application.async.importSynchronization"),
	VALIDATE_SYNCHRONIZATION("application.syncValidation.popup.title"),
	VALIDATE_PERFORMANCE_SETTINGS("applicationSettingsPerformanceFrom.popup.title"), 
	H2_MIGRATION("h2Migration.async.popup.title"),
	DATA_VIEWER_METADATA("application.async.dataViewerMetadata");

	private final String localizeKey;

	private AsyncProcessType(String localizeKey) {
		this.localizeKey = localizeKey;
	}

	public String getLocalizeKey() {
		return this.localizeKey;
	}

	/**
	 * A fixed key not tied to any constant, for processes that fall outside this enum.
	 */
	public static String getLocalizeKeyForUnknownProcess() {
		return "application.async.internalProcess";
	}

	/**
	 * The key constants are public so that the side reading the job data can look up the same
	 * entries that the constructor writes.
	 */
	public static class H2MigrationJobDataMap extends JobDataMap {
		public static final String H2_DB_FILE_PATH_KEY = "H2DbFilePath";
		public static final String H2_INSTALLATION_ID_FILE_PATH_KEY = "H2InstallationIdFilePath";

		public H2MigrationJobDataMap(String h2DatabaseFilePath, String h2InstallationIdFilePath) {
			this.put(H2_DB_FILE_PATH_KEY, h2DatabaseFilePath);
			this.put(H2_INSTALLATION_ID_FILE_PATH_KEY, h2InstallationIdFilePath);
		}
	}
}

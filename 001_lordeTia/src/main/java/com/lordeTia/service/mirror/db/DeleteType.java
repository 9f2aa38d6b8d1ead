package com.lordeTia.service.mirror.db;

public enum DeleteType {
	
	/**
	 * Deletes deleted records from the DB.
	 */
	HARD,
	
	/**
	 * Leaves deleted records in the DB, optionally marking them in a flag column.
	 */
	SOFT;

	private static final String LOCALIZATION_KEY_PREFIX = "application.settings.generalSettings.recordsDelete.";


	public String getName() {
		return this.name();
	}

	/**
	 * For example, HARD gives "application.settings.generalSettings.recordsDelete.HARD".
	 */
	public String getLabelKey() {
		return LOCALIZATION_KEY_PREFIX + this.name();
	}
}

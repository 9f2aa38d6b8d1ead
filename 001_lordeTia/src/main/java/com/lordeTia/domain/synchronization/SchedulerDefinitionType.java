/*
 * Kinds of scheduler definition. Unlike the other localized enums, each constant carries its own
 * full resource-bundle key instead of a prefix plus its name. Display text is set at runtime on
 * the shared constants.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.filter.LocalizedEnum;

public enum SchedulerDefinitionType implements LocalizedEnum {

	DAILY("application.schedulerForm.schedulerType.daily"),
	WEEKLY("application.schedulerForm.schedulerType.weekly"),
	MONTHLY("application.schedulerForm.schedulerType.monthly"),
	PERIODICALLY("application.schedulerForm.schedulerType.periodically"),
	CRON("application.schedulerForm.schedulerType.cron"),
	MANUALLY("application.schedulerForm.schedulerType.manually");


	/**
	 * Resource bundle key, (displayed value's)
	 */
	private final String key;

	/**
	 * Current localized string value for enum item from corresponding resource bundle.
	 */
	private String displayValue;

	SchedulerDefinitionType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Null gives null. Otherwise the name is upper-cased, so "cron" gives CRON, and an unknown
	 * name throws IllegalArgumentException.
	 */
	public static SchedulerDefinitionType valueOfCaseIgnoring(String name) {
		if (name == null) {
			return null;
		}

		return SchedulerDefinitionType.valueOf(name.toUpperCase());
	}

	/**
	 * Returns the full key passed to the constructor, with no prefix added.
	 */
	@Override
	public String getRbKey() {
		return key;
	}

	public String getDisplayValue() {
		return this.displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getEnumName() {
		return this.name();
	}

}

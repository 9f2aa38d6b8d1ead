/*
 * Scheduler priority levels, each pairing a resource-bundle key for its localized label with a
 * numeric Quartz priority, from 10 for HIGHEST down to 0 for LOWEST. NORMAL is the default.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.filter.LocalizedEnum;

import java.util.Arrays;
import java.util.List;

public enum SchedulerPriority implements LocalizedEnum {

	HIGHEST("application.schedulerPriority.highest", 10),
	HIGH("application.schedulerPriority.high", 7),
	NORMAL("application.schedulerPriority.normal", 5),
	LOW("application.schedulerPriority.low", 3),
	LOWEST("application.schedulerPriority.lowest", 0);

	private final String key;
	/**
	 * Not final and held on a singleton constant, so a display value set here is shared by every
	 * user of that constant.
	 */
	private String displayValue;
	private final int quartzPriority;

	SchedulerPriority(final String key, final int quartzPriority) {
		this.key = key;
		this.quartzPriority = quartzPriority;
	}

	/**
	 * Fixed-size list of the constants in declaration order.
	 */
	public static final List<SchedulerPriority> VALUES = Arrays.asList(values());

	public String getKey() {
		return key;
	}

	/**
	 * Upper-cases the name before lookup, so "high" gives HIGH. Null gives null, and an unknown
	 * name throws IllegalArgumentException from valueOf.
	 */
	public static SchedulerPriority valueOfCaseIgnoring(String name) {
		return name == null ? null : valueOf(name.toUpperCase());
	}

	@Override
	public String getRbKey() {
		return key;
	}

	@Override
	public String getDisplayValue() {
		return displayValue;
	}

	@Override
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	@Override
	public String getEnumName() {
		return name();
	}

	public int getQuartzPriority() {
		return quartzPriority;
	}

	public static SchedulerPriority getDefault() {
		return NORMAL;
	}

}

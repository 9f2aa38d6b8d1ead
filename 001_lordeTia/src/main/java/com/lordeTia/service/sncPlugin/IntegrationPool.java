package com.lordeTia.service.sncPlugin;

import com.google.common.collect.ImmutableList;

/**
 * A class describing valid columns of the integration pool.
 */
public class IntegrationPool {
	/**
	 * Column names of an integration pool record, kept in alphabetical order.
	 */
	public static final ImmutableList<String> COLUMNS = ImmutableList.of(
		"description",
		"direction",
		"error_message",
		"identification",
		"integrated_system",
		"message",
		"name",
		"predecessor",
		"state",
		"sys_id"
	);
}

/*
 * Returns one text summary of the current statistics.
 */
package com.lordeTia.service.stats;

public interface StatsProvider
{
	String gather();
}

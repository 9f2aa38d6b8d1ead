/*
 * Kinds of statistic a StatsCountEntity row holds, persisted by constant name.
 */
package com.lordeTia.domain.stats;

/**
 * @see StatsCountEntity#type
 */
public enum StatsCountType {
	MIRROR_TABLES,
	LONGEST_DURATION_LAST_WEEK,
	LONGEST_DURATION_EVER
}

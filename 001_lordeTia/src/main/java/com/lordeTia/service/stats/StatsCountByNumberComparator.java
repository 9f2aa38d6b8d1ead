/*
 * Orders stats entries by count, ascending; the updater reverses it to rank durations longest
 * first.
 */
package com.lordeTia.service.stats;

import com.lordeTia.domain.stats.StatsCountEntity;

import java.util.Comparator;

public class StatsCountByNumberComparator implements Comparator<StatsCountEntity>
{
	@Override
	public int compare(StatsCountEntity o1, StatsCountEntity o2)
	{
		return o1.getCount().compareTo(o2.getCount());
	}
}

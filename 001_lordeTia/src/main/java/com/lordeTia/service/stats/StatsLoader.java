/*
 * Read side of the statistics, which StatsProviderImpl consumes: sync and scheduler counts, plus
 * the stored top mirror table sizes and longest durations.
 */
package com.lordeTia.service.stats;

import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.dto.SchedulersCount;
import com.lordeTia.dto.SyncsCount;

import java.util.List;

public interface StatsLoader
{
	SyncsCount getSyncsCounts();

	SchedulersCount getIncrementalLoadSchedulerCounts();

	SchedulersCount getFullLoadSchedulerCounts();

	List<Long> findBiggestMirrorTablesCounts();

	List<StatsCountEntity> findLongestDurationsLastWeek();

	List<StatsCountEntity> findLongestDurationsEver();
}

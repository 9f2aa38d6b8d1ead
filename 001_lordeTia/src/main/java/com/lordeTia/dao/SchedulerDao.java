package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.dto.CountsByType;

/**
 * Contract for scheduler statistics: counts per definition type for incremental and full loads,
 * and the smallest periodic interval for each.
 */
public interface SchedulerDao extends LordeTiaBaseDao<SchedulerEntity> {

    CountsByType<SchedulerDefinitionType> incrementalSchedulersCounts();

    CountsByType<SchedulerDefinitionType> fullLoadSchedulersCounts();

    Long minIncrementalLoadPeriodicInterval();

    Long minFullLoadPeriodicInterval();

}

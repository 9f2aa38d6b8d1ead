/*
 * Declares the data access contract for activity log entities: lookups by id, counts and per-date
 * or per-run statistics of synchronized items, durations of recent runs, running and failed logs,
 * and the latest log ids paired with resume ids.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.dto.LogIdAndResumeId;
import com.lordeTia.dto.SynchronizationDurationDto;
import com.lordeTia.dto.SynchronizedCountsForDateDto;

import java.util.Date;
import java.util.List;

public interface ActivityLogDao extends LordeTiaBaseDao<ActivityLogEntity> {
    List<ActivityLogEntity> findByIds(List<Long> ids);
    Long getCountOfSynchronizationLogs(Long synId);
    List<SynchronizedCountsForDateDto> getDailySynchronizedCounts(Date fromDate, Date toDate);
    List<SynchronizedCountsForDateDto> getSynchronizedCountsBySynId(Long syncId, Integer maxSyncRunCount);
    List<SynchronizationDurationDto> getLastSynchronizationsDuration(Long syncId);
    List<ActivityLogEntity> findRunningLogs(int maxResultCount);
    List<ActivityLogEntity> findLastFails(int limit);
    List<LogIdAndResumeId> findLastLogsIdsAndResumeIds(Long syncId, int limit);
    /**
     * Works on a list of activity log ids in bulk rather than on loaded entities.
     */
    void detachResumeData(List<Long> activityLogIds);
}

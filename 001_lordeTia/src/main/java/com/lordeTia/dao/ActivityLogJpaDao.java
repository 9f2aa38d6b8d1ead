/*
 * Implements the activity log contract with JPA named queries run through the entity manager
 * supplied by the base class. Read methods bind parameters and cap row counts with setMaxResults,
 * and the statistics queries map their rows straight into DTO classes. detachResumeData runs a
 * bulk update. One configured run limit serves both the per-synchronization counts query and the
 * durations query.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.dto.LogIdAndResumeId;
import com.lordeTia.dto.SynchronizationDurationDto;
import com.lordeTia.dto.SynchronizedCountsForDateDto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class ActivityLogJpaDao extends LordeTiaJpaBaseDao<ActivityLogEntity> implements ActivityLogDao {
    /**
     * Caps how many synchronization runs the chart queries return. It falls back to 2 when the
     * property is absent and applies whenever a caller gives no explicit limit.
     */
    @Value("${lordeTia.detail.chart.synchronizedCounts.runs:2}")
    private Integer maxSynchronizationRuns;

    public ActivityLogJpaDao() {
        super(ActivityLogEntity.class);
    }

    @Override
    public List<ActivityLogEntity> findByIds(List<Long> ids) {
        // A null or empty id list returns an immutable empty list and never runs the query.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        var paginatedQuery = new PaginatedQuery("ActivityLogEntity.findByIds", getEntityManager());
        return paginatedQuery.queryAll("ids", ids);
    }

    @Override
    public Long getCountOfSynchronizationLogs(Long synId) {
        var query = getEntityManager().createNamedQuery("ActivityLogEntity.getCountOfSynchronizationLogs");
        query.setParameter("synId", synId);
        // getSingleResult throws NoResultException when no row comes back and
        // NonUniqueResultException when several do, and the cast requires the value to be a Long.
        return (Long) query.getSingleResult();
    }

    @Override
    public List<SynchronizedCountsForDateDto> getDailySynchronizedCounts(Date fromDate, Date toDate) {
        // Both bounds are required; Spring's Assert throws IllegalArgumentException before any
        // query is built.
        Assert.notNull(fromDate, "From date can not be null.");
        Assert.notNull(toDate, "To date can not be null.");
        var query = getEntityManager().createNamedQuery(
                "ActivityLog.getCountsOfSynchronizedItemsGroupedByDate",
                SynchronizedCountsForDateDto.class);
        query.setParameter("fromDate", fromDate);
        query.setParameter("toDate", toDate);
        return query.getResultList();
    }

    @Override
    public List<SynchronizedCountsForDateDto> getSynchronizedCountsBySynId(Long syncId, Integer maxSyncRunCount) {
        Assert.notNull(syncId, "Synchronization id must not be null");
        var query = getEntityManager().createNamedQuery("ActivityLogEntity.getSynchronizedItemsBySynId", SynchronizedCountsForDateDto.class);
        query.setParameter("syncId", syncId);
        // An explicit count takes precedence and null falls back to the configured limit. For
        // example, null with the default property gives at most 2 rows, while 5 gives at most 5.
        query.setMaxResults(maxSyncRunCount != null ? maxSyncRunCount : maxSynchronizationRuns);
        return query.getResultList();
    }

    @Override
    public List<SynchronizationDurationDto> getLastSynchronizationsDuration(Long syncId) {
        var query = getEntityManager().createNamedQuery("ActivityLogEntity.getDurationOfSynchronization", SynchronizationDurationDto.class);
        query.setParameter("syncId", syncId);
        query.setMaxResults(maxSynchronizationRuns);
        return query.getResultList();
    }

    @Override
    public List<ActivityLogEntity> findRunningLogs(int maxResultCount) {
        // A negative maxResultCount makes setMaxResults throw IllegalArgumentException.
        return getEntityManager().createNamedQuery("ActivityLogEntity.findRunningSynchronizationLogs", ActivityLogEntity.class)
                .setMaxResults(maxResultCount)
                .getResultList();
    }

    @Override
    public List<ActivityLogEntity> findLastFails(int limit) {
        return findUsingNamedQuery("ActivityLogEntity.findFailed", limit, ActivityLogEntity.class);
    }

    @Override
    public List<LogIdAndResumeId> findLastLogsIdsAndResumeIds(Long syncId, int limit) {
        return findUsingNamedQuery("ActivityLogEntity.findLastLogsIds", Map.of("syncId", syncId), limit, LogIdAndResumeId.class);
    }

    @Override
    public void detachResumeData(List<Long> activityLogIds) {
        // executeUpdate needs an active transaction, otherwise JPA throws
        // TransactionRequiredException. It bypasses the persistence context, so entities already
        // loaded keep their old state until refreshed.
        var query = getEntityManager().createNamedQuery("ActivityLogEntity.detachResumeData");
        query.setParameter("activityLogIds", activityLogIds);
        query.executeUpdate();
    }
}

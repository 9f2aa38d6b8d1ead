/*
 * Builds scheduler statistics from named queries. Both count methods share one helper that turns
 * result rows into a CountsByType map. Both minimum methods share another helper that restricts to
 * periodic schedulers and maps a missing minimum to zero.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.dto.CountsByType;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SchedulerJpaDao extends LordeTiaJpaBaseDao<SchedulerEntity> implements SchedulerDao {

    public SchedulerJpaDao() {
        super(SchedulerEntity.class);
    }

    @Override
    public CountsByType<SchedulerDefinitionType> incrementalSchedulersCounts() {
        return countsByType("SchedulerEntity.incrementalLoadSchedulersCountsByType");
    }

    @Override
    public CountsByType<SchedulerDefinitionType> fullLoadSchedulersCounts() {
        return countsByType("SchedulerEntity.fullSchedulersCountsByType");
    }

    private CountsByType<SchedulerDefinitionType> countsByType(String queryName) {
        Query query = getEntityManager().createNamedQuery(queryName);
        CountsByType<SchedulerDefinitionType> countsByType = new CountsByType<>();
        // Each row must be [count, type]: the count is at index 0 and the type at index 1, so the
        // named queries have to select their columns in that order.
        for (Object[] o : (List<Object[]>) query.getResultList()) {
            countsByType.put((SchedulerDefinitionType) o[1], (Long) o[0]);
        }
        return countsByType;
    }

    @Override
    public Long minIncrementalLoadPeriodicInterval() {
        return minPeriodicInterval("SchedulerEntity.minIncrementalLoadPeriodicInterval");
    }

    @Override
    public Long minFullLoadPeriodicInterval() {
        return minPeriodicInterval("SchedulerEntity.minFullLoadPeriodicInterval");
    }

    private Long minPeriodicInterval(String queryName) {
        TypedQuery<Integer> query = getEntityManager().createNamedQuery(queryName, Integer.class);
        // Only PERIODICALLY schedulers count toward the minimum.
        query.setParameter("schedulerDefinitionType", SchedulerDefinitionType.PERIODICALLY);
        Integer minInterval = query.getSingleResult();
        // With no periodic schedulers the query's minimum is null, and the helper then returns 0
        // in place of null.
        if (minInterval == null) {
            return 0L;
        } else {
            return Long.valueOf(minInterval);
        }
    }
}

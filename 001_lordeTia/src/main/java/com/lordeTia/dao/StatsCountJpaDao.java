/*
 * Implements stats count access on named queries of StatsCountEntity: entity and number lists by
 * type with an optional limit, removal by type, and an upsert and delete of the MIRROR_TABLES
 * count for one mirror table id. The upsert and delete both find the row through
 * findByTypeAndReferenceId, so they depend on the base findSingleResultOrNullByQuery returning
 * null when nothing matches.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.domain.stats.StatsCountType;

import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class StatsCountJpaDao extends LordeTiaJpaBaseDao<StatsCountEntity> implements StatsCountDao {

    public StatsCountJpaDao() {
        super(StatsCountEntity.class);
    }

    @Override
    public List<StatsCountEntity> findByType(StatsCountType type) {
        return this.findByType(type, null);
    }

    @Override
    public List<StatsCountEntity> findByType(StatsCountType type, Integer limit) {
        TypedQuery<StatsCountEntity> query = this.getEntityManager().createNamedQuery("StatsCountEntity.findCountsByType", StatsCountEntity.class);
        query.setParameter("type", type);
        query.setFirstResult(0);
        // A null limit leaves max results unset, so every matching row comes back.
        if (limit != null) {
            query.setMaxResults(limit);
        }
        return query.getResultList();
    }

    @Override
    public void removeAllByType(StatsCountType type) {
        // Loads every row of the type first and removes them one by one through the base remove,
        // so the work grows with the row count.
        for (StatsCountEntity c : this.findByType(type)) {
            this.remove(c);
        }
    }

    @Override
    public void upsertMirrorTableCount(Long mirrorTableId, Long count) {
        StatsCountEntity existingCount = findByTypeAndReferenceId(mirrorTableId, StatsCountType.MIRROR_TABLES);
        if (existingCount == null) {
            existingCount = new StatsCountEntity();
            existingCount.setType(StatsCountType.MIRROR_TABLES);
            existingCount.setReferenceId(mirrorTableId);
            existingCount.setCount(count);
            this.persist(existingCount);
        } else {
            // No update call follows, so the new count is saved only if the loaded entity is
            // managed by the current persistence context.
            existingCount.setCount(count);
        }
    }

    @Override
    public void deleteCountsByReferenceId(Long mirrorTableId) {
        StatsCountEntity existingCount = findByTypeAndReferenceId(mirrorTableId, StatsCountType.MIRROR_TABLES);
        if (existingCount != null) {
            this.remove(existingCount);
        }
    }

    private StatsCountEntity findByTypeAndReferenceId(Long referenceId, StatsCountType type) {
        // This named query binds both type and referenceId, unlike
        // StatsCountEntity.findCountsByType used for the list finders.
        return this.findSingleResultOrNullByQuery("StatsCountEntity.findByType", Map.of("type", type, "referenceId", referenceId));
    }

    @Override
    public List<Long> findBiggestMirrorTablesCounts(Integer limit) {
        return this.findNumbersByType(StatsCountType.MIRROR_TABLES, limit);
    }

    @Override
    public List<Long> findNumbersByType(StatsCountType type, Integer limit) {
        TypedQuery<Long> query = this.getEntityManager().createNamedQuery("StatsCountEntity.findNumbersByType", Long.class);
        query.setParameter("type", type);
        query.setFirstResult(0);
        if (limit != null) {
            query.setMaxResults(limit);
        }
        return query.getResultList();
    }
}

/*
 * Reads rows of the next-fire-time view through JpaUtils helpers on an injected EntityManager.
 * Lookup by synchronization id goes through the row's job name.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.NextFireTimeViewEntity;
import com.lordeTia.domain.synchronization.NextFireTimeViewEntity_;
import com.lordeTia.util.jpa.JpaUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class NextFireTimeViewJpaDao implements NextFireTimeViewDao {
    @PersistenceContext
    private EntityManager entityManager;

    public NextFireTimeViewJpaDao() {
    }

    @Override
    public List<NextFireTimeViewEntity> findAll() {
        return JpaUtils.loadAll(entityManager, NextFireTimeViewEntity.class);
    }

    @Override
    public NextFireTimeViewEntity findBySyncId(Long syncId) {
        // The key is built as "SyncId_" followed by the id and matched against the jobName
        // attribute. For example, syncId 42 looks up job name "SyncId_42".
        return JpaUtils.loadById(entityManager, NextFireTimeViewEntity.class, "SyncId_" + syncId, NextFireTimeViewEntity_.jobName);
    }

}

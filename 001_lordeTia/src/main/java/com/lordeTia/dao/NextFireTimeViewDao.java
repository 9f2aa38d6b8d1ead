package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.NextFireTimeViewEntity;

import java.util.List;

/**
 * Read-only access to the next-fire-time view entities.
 */
public interface NextFireTimeViewDao {
    List<NextFireTimeViewEntity> findAll();

    NextFireTimeViewEntity findBySyncId(Long syncId);
}

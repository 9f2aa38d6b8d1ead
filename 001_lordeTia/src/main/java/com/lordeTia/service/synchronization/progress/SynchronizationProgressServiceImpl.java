/*
 * Read-only transactional lookup that loads the synchronization view rows for the given IDs with
 * one named query and turns each row into a progress entry through SyncProgressBuilder. IDs with
 * no matching row produce no entry, so the result can be shorter than the input.
 */
package com.lordeTia.service.synchronization.progress;

import com.lordeTia.dao.view.SynchronizationViewDao;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.web.ajax.SynchronizationProgressList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class SynchronizationProgressServiceImpl implements SynchronizationProgressService {

    @Autowired
    private SynchronizationViewDao synchronizationViewDao;

    @Autowired
    private SyncProgressBuilder synchronizationProgressBuilder;

    @Transactional(readOnly = true)
    @Override
    public SynchronizationProgressList getSynchronizationProgressList(List<Long> synchronizationIds, Boolean showLastRun) {
        // A null list fails with IllegalArgumentException before any query runs.
        Assert.notNull(synchronizationIds, "List of synchronization IDs cannot be null");

        // Capacity is sized to the requested IDs even though fewer entries may be added.
        SynchronizationProgressList list = new SynchronizationProgressList(synchronizationIds.size());
        for (SynchronizationViewEntity sync : getSynchronizations(synchronizationIds)) {
            list.add(synchronizationProgressBuilder.build(sync, showLastRun));
        }

        return list;
    }

    private List<SynchronizationViewEntity> getSynchronizations(List<Long> ids) {
        // An empty ID list returns an empty result without querying the DAO.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        // Rows come back in the query's order, which may differ from the order of the IDs passed
        // in.
        return synchronizationViewDao.find("SynchronizationViewEntity.findByIds", Map.of("ids", ids));
    }

    /* setters */

    public void setSynchronizationViewDao(SynchronizationViewDao synchronizationViewDao) {
        this.synchronizationViewDao = synchronizationViewDao;
    }
}

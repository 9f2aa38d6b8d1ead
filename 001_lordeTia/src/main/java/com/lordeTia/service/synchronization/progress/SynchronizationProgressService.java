package com.lordeTia.service.synchronization.progress;

import com.lordeTia.web.ajax.SynchronizationProgressList;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Service class for retrieving SynchronizationProgress entities
 */
public interface SynchronizationProgressService {

    /**
     * Get progress of sync by providing a list of synchronization IDs. If the synchronization is not found, then
     * SynchronizationProgress is not present in the result set. If there is no activityLog (no logs has been created yet)
     * then the progress should be 0 of all and state should be RUNNING if the sync is running.
     * If there is a log created (some log exists), we should set the state (under which should the sync be displayed at UI)
     * as stored in the log.
     *
     * @param synchronizationIds IDs of syncs to fetch
     * @param showLastRun if synchronization is not running, we should show the last run that was persisted
     * @return list of synchronization progress objects
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    SynchronizationProgressList getSynchronizationProgressList(List<Long> synchronizationIds, Boolean showLastRun);
}

package com.lordeTia.service.synchronization.task;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

/**
 * Service class containing operations which has to be performed before and after a synchronization task.
 */
public interface SynchronizationTaskService {

    /**
     * Initialize the start of a synchronization. The passed activity log will be persisted and prepared for an execution.
     *
     * @param synchronizationId ID of the synchronization that is being started.
     * @param activityLog {@link ActivityLogEntity} that shall be filled and persisted to a database.
     * @return Synchronization entity that is now requested and persisted in a database.
     */
    SynchronizationEntity initStart(Long synchronizationId, ActivityLogEntity activityLog);

    /**
     * Update an activity log.
     * @param synchronizationId Synchronization ID that is being finished.
     * @param activityLog Activity log with updated fields.
     */
    void finishSynchronization(Long synchronizationId, ActivityLogEntity activityLog);

    /**
     * Update an activity log.
     * @param synchronizationId Synchronization ID that is being finished.
     * @param activityLogId Activity log ID that will be updated.
     * @param status Updated status.
     */
    void finishSynchronization(Long synchronizationId, Long activityLogId, ActivityLogStatus status);

}

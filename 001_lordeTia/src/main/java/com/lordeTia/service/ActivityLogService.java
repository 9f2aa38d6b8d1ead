/*
 * The service contract for reading, writing and pruning the activity logs of synchronizations. The
 * type-level PreAuthorize requires the synchronization-read or data-viewer role. A method-level
 * PreAuthorize replaces that rule for its own method: persisting and updating logs need one of
 * four execute permissions, and deleteOldActivityLogs needs the manage permission. Several queries
 * come in two forms, a Page and a plain List, for the same filter.
 */
package com.lordeTia.service;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.LogToKeep;
import com.lordeTia.dto.LogToKeepList;

import java.util.Date;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Every method here without its own annotation falls under this read-level rule, including
 * deleteAllActivityLogsOfDeletedSync and prepareDeleteByLogsOlderThanLastSuccessfulOrWarning.
 */
@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ') or hasRole('ROLE_PERMISSION_DATA_VIEWER')")
public interface ActivityLogService {

    /**
     * This is the paged form; getFinishedActivityLogsList takes the same arguments and returns a
     * List.
     */
    Page<ActivityLogViewEntity> getFinishedActivityLogs(Long synchronizationId, SynchronizationsFilter filter);

    List<ActivityLogViewEntity> getFinishedActivityLogsList(Long synchronizationId, SynchronizationsFilter filter);

    Page<ActivityLogViewEntity> getActivityLogs(LordeTiaFilter filter);

    List<ActivityLogViewEntity> getActivityLogsList(LordeTiaFilter filter);

    Page<ActivityLogViewEntity> getFinishedActivityLogs(LordeTiaFilter filter);

    List<ActivityLogEntity> getLastSuccessfulOrWarningLogsForSynchronizations(List<Long> synchronizationIds);

    ActivityLogEntity getLastSuccessfulOrWarningLogForSynchronization(Long synchronizationId);

    /**
     * This is the overload that takes the entity; the one below takes a primitive id, which,
     * unlike the Long parameters elsewhere, cannot be null.
     */
    ActivityLogEntity getLastLogForSynchronization(SynchronizationEntity synchronization);

    Date getMaxEndDate();

    ActivityLogEntity getLastFinishedLogForSync(Long synchronizationId);

    ActivityLogEntity getLastLogForSynchronization(long synchronizationId);

    Long getCountOfSynchronizationActivityLogs(SynchronizationEntity synchronization);

    ActivityLogEntity getActivityLog(Long activityLogId);

    /**
     * Any one of the four execute roles is enough. The read roles from the type-level rule do not
     * grant access here, because this annotation replaces that rule.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void persistNewLog(ActivityLogEntity activityLog);

    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void persist(ActivityLogEntity activityLog);

    List<ActivityLogEntity> findLastFails();

    ActivityLogViewEntity findLastFinishedActivityLog(Long synchronizationId);

    ActivityLogEntity findLastSuccessfulOrWarningFullBackupActivityLog(Long synchronizationId);

    LastTwoLogs getLastTwoLogs(Long synchronizationId);

    /**
     * Callable with only read rights, while deleteOldActivityLogs, which takes a LogToKeepList,
     * needs the manage role.
     */
    LogToKeep prepareDeleteByLogsOlderThanLastSuccessfulOrWarning(Long synchronizationId, Date roughDate);

    /**
     * Only the manage permission allows this call; the read and execute roles do not.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deleteOldActivityLogs(LogToKeepList logsToKeep, int batchSize);

    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void updateChangeableFields(ActivityLogEntity activityLogEntity);

    /**
     * Has no annotation of its own, so the read-level roles are enough to call this delete.
     */
    void deleteAllActivityLogsOfDeletedSync();

    PreviousAndNextLogId getPreviousAndNextLogId(Long synchronizationId, Long activityLogId);

    /**
     * Helper record for synchronization log navigation
     *
     * @param previous previous synchronization log ID
     * @param next next synchronization log ID
     */
    record PreviousAndNextLogId(Long previous, Long next) {}

}

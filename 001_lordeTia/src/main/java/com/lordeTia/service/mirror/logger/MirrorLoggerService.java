/*
 * Contract for logging mirror runs and reading their logs, guarded by Spring Security method
 * checks. init and finish require one of the four synchronization execute roles. The read methods
 * require the synchronization read role. Neither logMessage method carries an annotation here.
 */
package com.lordeTia.service.mirror.logger;

import com.lordeTia.domain.activity.ActivityLogEntity;

import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Service providing method(s) for logging of mirror operation(s).
 */
public interface MirrorLoggerService {

    /**
     * In MirrorLoggerServiceImpl, init binds the logger to the calling thread, so the thread that
     * calls init is the one whose two-argument logMessage calls reach it.
     */
    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void init(Long activityLogId, Long synchronizationId);

    void logMessage(String message, MirrorLogger.MessageType type);

    void logMessage(Long activityLogId, Long synchronizationId, String message, MirrorLogger.MessageType type);

    @PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', 'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
    void finish(Long activityLogId, Long synchronizationId);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    LogContent getLogContent(ActivityLogEntity activityLog, Optional<Integer> startingExceptionLine);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLog);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ')")
    String getDownloadableLogName(long entityId);
}
